/*
 * Stand-in for WebSphere's WS-Security SAML API, which no registry serves.
 */
package com.ibm.wsspi.wssecurity.saml.data;

public class SAMLNameID {

	private final String value;

	public SAMLNameID(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
