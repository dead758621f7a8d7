/*
 * Stand-in for the server's logging runtime, which the served trace registry com.ibm.websphere.ras.Tr
 * (loaded by TAIResult and WSMappingCallbackHandler) needs and only the server holds: trace stays off.
 */
package com.ibm.ws.kernel.provisioning.packages;

public class PackageIndex<T> {
}
