/*
 * Stand-in for the server's logging runtime, which the served trace registry com.ibm.websphere.ras.Tr
 * (loaded by TAIResult and WSMappingCallbackHandler) needs and only the server holds: trace stays off.
 */
package com.ibm.ws.logging.internal;

import com.ibm.websphere.ras.TraceComponent;
import com.ibm.wsspi.logprovider.TrService;

public class DisabledTraceService implements TrService {

	@Override
	public void register(TraceComponent traceComponent) {
	}
}
