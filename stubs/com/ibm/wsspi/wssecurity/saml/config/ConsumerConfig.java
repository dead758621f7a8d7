/*
 * Stand-in for WebSphere's WS-Security SAML API, which no registry serves.
 */
package com.ibm.wsspi.wssecurity.saml.config;

import com.ibm.wsspi.wssecurity.core.config.KeyStoreConfig;

import java.security.cert.CertStore;
import java.util.ArrayList;
import java.util.List;

/**
 * Unchecked holder of a trust store setting; getCertStores returns the live, mutable list.
 */
public class ConsumerConfig {

	private KeyStoreConfig trustStoreConfig;
	private final List<CertStore> certStores = new ArrayList<CertStore>();

	public void setTrustStoreConfig(KeyStoreConfig trustStoreConfig) {
		this.trustStoreConfig = trustStoreConfig;
	}

	public KeyStoreConfig getTrustStoreConfig() {
		return trustStoreConfig;
	}

	public void addCertStore(CertStore certStore) {
		certStores.add(certStore);
	}

	public List<CertStore> getCertStores() {
		return certStores;
	}
}
