/*
 * Stand-in for WebSphere's admin and mapping API, which no registry serves.
 */
package com.ibm.websphere.management;

public class AdminServiceFactory {

	public static AdminService getAdminService() {
		return new AdminService();
	}
}
