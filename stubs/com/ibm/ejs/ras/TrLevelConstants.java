/*
 * Stand-in for the server's logging runtime, which the served trace registry com.ibm.websphere.ras.Tr
 * (loaded by TAIResult and WSMappingCallbackHandler) needs and only the server holds: trace stays off.
 */
package com.ibm.ejs.ras;

public class TrLevelConstants {

	/**
	 * The trace level names, finest first
	 */
	public static final String[][] traceLevels = { { "all" }, { "finest" }, { "finer" }, { "fine" }, { "config" }, { "info" }, { "warning" }, { "severe" }, { "off" } };
}
