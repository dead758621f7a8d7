/*
 * Stand-in for WebSphere's WS-Security SAML API, which no registry serves.
 */
package com.ibm.wsspi.wssecurity.core;

public class SoapSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public SoapSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
