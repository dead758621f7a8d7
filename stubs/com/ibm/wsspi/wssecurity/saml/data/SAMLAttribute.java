/*
 * Stand-in for WebSphere's WS-Security SAML API, which no registry serves.
 */
package com.ibm.wsspi.wssecurity.saml.data;

public class SAMLAttribute {

	private final String name;
	private final String[] values;

	public SAMLAttribute(String name, String[] values) {
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public String[] getStringAttributeValue() {
		return values;
	}
}
