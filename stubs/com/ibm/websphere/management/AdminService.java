/*
 * Stand-in for WebSphere's admin and mapping API, which no registry serves.
 */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.AdminException;

/**
 * The server's place: system properties websphere.node (the node's name) and websphere.cell (the cell's
 * name, set only under a deployment manager).
 */
public class AdminService {

	public String getCellName() {
		return System.getProperty("websphere.cell");
	}

	public String getNodeName() {
		return System.getProperty("websphere.node");
	}

	/**
	 * @return the deployment manager's admin client (this stand-in itself)
	 * @throws AdminException on a stand-alone server, where no cell is set
	 */
	public Object getDeploymentManagerAdminClient() throws AdminException {
		if (getCellName() == null) {
			throw new AdminException("Stand-alone server: no deployment manager");
		}
		return this;
	}
}
