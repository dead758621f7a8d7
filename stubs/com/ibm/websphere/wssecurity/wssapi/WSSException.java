/*
 * Stand-in for WebSphere's WS-Security SAML API, which no registry serves.
 */
package com.ibm.websphere.wssecurity.wssapi;

public class WSSException extends Exception {

	private static final long serialVersionUID = 1L;

	public WSSException(String message) {
		super(message);
	}

	public WSSException(String message, Throwable cause) {
		super(message, cause);
	}
}
