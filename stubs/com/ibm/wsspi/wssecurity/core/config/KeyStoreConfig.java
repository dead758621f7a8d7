/*
 * Stand-in for WebSphere's WS-Security SAML API, which no registry serves.
 */
package com.ibm.wsspi.wssecurity.core.config;

import com.ibm.wsspi.wssecurity.core.SoapSecurityException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * A named trust store: the JKS file &lt;websphere.keystore.dir&gt;/&lt;name&gt;.jks, read without a password.
 */
public class KeyStoreConfig {

	private final String name;

	public KeyStoreConfig(String name) {
		this.name = name;
	}

	public void validate() throws SoapSecurityException {
		getKeyStore();
	}

	public KeyStore getKeyStore() throws SoapSecurityException {
		File file = new File(System.getProperty("websphere.keystore.dir", "."), name + ".jks");
		try (InputStream in = new FileInputStream(file)) {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(in, null);
			return keyStore;
		} catch (Exception e) {
			throw new SoapSecurityException("Trust store '" + name + "' does not load from " + file, e);
		}
	}
}
