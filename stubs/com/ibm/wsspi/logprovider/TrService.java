/*
 * Stand-in for the server's logging runtime, which the served trace registry com.ibm.websphere.ras.Tr
 * (loaded by TAIResult and WSMappingCallbackHandler) needs and only the server holds: trace stays off.
 */
package com.ibm.wsspi.logprovider;

import com.ibm.websphere.ras.TraceComponent;

public interface TrService {

	void register(TraceComponent traceComponent);
}
