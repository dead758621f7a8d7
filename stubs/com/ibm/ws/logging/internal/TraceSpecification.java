/*
 * Stand-in for the server's logging runtime, which the served trace registry com.ibm.websphere.ras.Tr
 * (loaded by TAIResult and WSMappingCallbackHandler) needs and only the server holds: trace stays off.
 */
package com.ibm.ws.logging.internal;

import com.ibm.ws.kernel.provisioning.packages.PackageIndex;

import java.util.Collections;
import java.util.List;

public class TraceSpecification {

	public TraceSpecification(String specification, PackageIndex<Integer> safeLevelsIndex, boolean suppressSensitiveTrace) {
	}

	/**
	 * @return no trace elements: nothing is traced
	 */
	public List<Object> getSpecs() {
		return Collections.emptyList();
	}
}
