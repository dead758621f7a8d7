/*
 * Stand-in for WebSphere's WS-Security SAML API, which no registry serves.
 */
package com.ibm.websphere.wssecurity.wssapi.token;

import com.ibm.wsspi.wssecurity.saml.data.SAMLAttribute;
import com.ibm.wsspi.wssecurity.saml.data.SAMLNameID;

import java.util.List;

/**
 * A validated SAML 2.0 assertion, made by SAMLTokenFactory.newSAMLToken.
 */
public class SAMLToken {

	private final SAMLNameID nameID;
	private final String issuerName;
	private final List<SAMLAttribute> attributes;

	SAMLToken(SAMLNameID nameID, String issuerName, List<SAMLAttribute> attributes) {
		this.nameID = nameID;
		this.issuerName = issuerName;
		this.attributes = attributes;
	}

	public SAMLNameID getSAMLNameID() {
		return nameID;
	}

	public String getSAMLIssuerName() {
		return issuerName;
	}

	public List<SAMLAttribute> getSAMLAttributes() {
		return attributes;
	}
}
