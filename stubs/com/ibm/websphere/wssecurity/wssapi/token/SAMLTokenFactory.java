/*
 * Stand-in for WebSphere's WS-Security SAML API, which no registry serves. It validates a signed SAML 2.0
 * assertion with the JDK's own XML signature and certificate path APIs.
 */
package com.ibm.websphere.wssecurity.wssapi.token;

import com.ibm.websphere.wssecurity.wssapi.WSSException;
import com.ibm.wsspi.wssecurity.core.config.KeyStoreConfig;
import com.ibm.wsspi.wssecurity.saml.config.ConsumerConfig;
import com.ibm.wsspi.wssecurity.saml.data.SAMLAttribute;
import com.ibm.wsspi.wssecurity.saml.data.SAMLNameID;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SAMLTokenFactory {

	public static final String SAML_V20_TOKEN_TYPE = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0";
	private static final String SAML2_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	private SAMLTokenFactory() {
	}

	/**
	 * Only the SAML 2.0 token type is accepted in this stub, whereas WebSphere's own factory also
	 * serves SAML 1.1 tokens.
	 */
	public static SAMLTokenFactory getInstance(String tokenType) throws WSSException {
		if (!SAML_V20_TOKEN_TYPE.equals(tokenType)) {
			throw new WSSException("Unsupported SAML token type " + tokenType);
		}
		return new SAMLTokenFactory();
	}

	public static KeyStoreConfig newKeyStoreConfig(String name) {
		return new KeyStoreConfig(name);
	}

	public ConsumerConfig newConsumerConfig() {
		return new ConsumerConfig();
	}

	/**
	 * Parses the assertion, verifies its enveloped signature and the signer's certificate chain, and
	 * checks its Conditions.
	 */
	public SAMLToken newSAMLToken(ConsumerConfig consumerConfig, InputStream inputStream) throws WSSException {
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setNamespaceAware(true);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element assertion = documentBuilderFactory.newDocumentBuilder().parse(inputStream).getDocumentElement();
			if (!SAML2_NS.equals(assertion.getNamespaceURI()) || !"Assertion".equals(assertion.getLocalName())) {
				throw new WSSException("Not a SAML 2.0 Assertion");
			}
			verifyChain(verifySignature(assertion), consumerConfig);
			checkConditions(first(assertion, "Conditions"));

			Element nameID = first(assertion, "NameID");
			Element issuer = first(assertion, "Issuer");
			if (nameID == null || issuer == null) {
				throw new WSSException("The assertion has no Issuer or no Subject NameID");
			}
			List<SAMLAttribute> attributes = new ArrayList<SAMLAttribute>();
			NodeList attributeElements = assertion.getElementsByTagNameNS(SAML2_NS, "Attribute");
			for (int i = 0; i < attributeElements.getLength(); i++) {
				Element attribute = (Element) attributeElements.item(i);
				NodeList valueElements = attribute.getElementsByTagNameNS(SAML2_NS, "AttributeValue");
				String[] values = new String[valueElements.getLength()];
				for (int j = 0; j < values.length; j++) {
					values[j] = valueElements.item(j).getTextContent();
				}
				attributes.add(new SAMLAttribute(attribute.getAttribute("Name"), values));
			}
			return new SAMLToken(new SAMLNameID(nameID.getTextContent()), issuer.getTextContent(), attributes);
		} catch (WSSException wsse) {
			throw wsse;
		} catch (Exception e) {
			throw new WSSException("The SAML assertion is not valid: " + e, e);
		}
	}

	private static Element first(Element assertion, String localName) {
		return (Element) assertion.getElementsByTagNameNS(SAML2_NS, localName).item(0);
	}

	/**
	 * @return the certificate of the signature's KeyInfo, once the signature over the whole assertion verifies with it
	 */
	private static X509Certificate verifySignature(Element assertion) throws Exception {
		Element signatureElement = null;
		for (Node node = assertion.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (XMLSignature.XMLNS.equals(node.getNamespaceURI()) && "Signature".equals(node.getLocalName())) {
				signatureElement = (Element) node;
			}
		}
		if (signatureElement == null) {
			throw new WSSException("The assertion is not signed");
		}
		assertion.setIdAttributeNS(null, "ID", true);
		final X509Certificate[] signer = new X509Certificate[1];
		KeySelector keySelector = new KeySelector() {
			@Override
			public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
				for (Object info : keyInfo == null ? Collections.emptyList() : keyInfo.getContent()) {
					for (Object data : info instanceof X509Data ? ((X509Data) info).getContent() : Collections.emptyList()) {
						if (data instanceof X509Certificate) {
							signer[0] = (X509Certificate) data;
							final PublicKey key = signer[0].getPublicKey();
							return () -> key;
						}
					}
				}
				throw new KeySelectorException("No X.509 certificate in the signature's KeyInfo");
			}
		};
		DOMValidateContext context = new DOMValidateContext(keySelector, signatureElement);
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		List<?> references = signature.getSignedInfo().getReferences();
		Reference reference = (Reference) references.get(0);
		boolean enveloped = false;
		for (Object transform : reference.getTransforms()) {
			enveloped |= Transform.ENVELOPED.equals(((Transform) transform).getAlgorithm());
		}
		// One reference, to the assertion itself by its ID, with the signature left out of the digest
		if (references.size() != 1 || !enveloped || !("#" + assertion.getAttribute("ID")).equals(reference.getURI())) {
			throw new WSSException("The signature is not an enveloped signature over the assertion");
		}
		if (!signature.validate(context)) {
			throw new WSSException("The assertion's signature does not verify");
		}
		return signer[0];
	}

	private static void verifyChain(X509Certificate signer, ConsumerConfig consumerConfig) throws Exception {
		X509CertSelector target = new X509CertSelector();
		target.setCertificate(signer);
		PKIXBuilderParameters parameters = new PKIXBuilderParameters(consumerConfig.getTrustStoreConfig().getKeyStore(), target);
		parameters.setRevocationEnabled(false);
		parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singleton(signer))));
		for (CertStore certStore : consumerConfig.getCertStores()) {
			parameters.addCertStore(certStore);
		}
		try {
			CertPathBuilder.getInstance("PKIX").build(parameters);
		} catch (CertPathBuilderException e) {
			throw new WSSException("The signer " + signer.getSubjectX500Principal() + " does not chain to the trust store", e);
		}
	}

	private static void checkConditions(Element conditions) throws WSSException {
		if (conditions == null) {
			return;
		}
		Instant now = Instant.now();
		String notBefore = conditions.getAttribute("NotBefore");
		if (!notBefore.isEmpty() && now.isBefore(Instant.parse(notBefore))) {
			throw new WSSException("The assertion is not valid before " + notBefore);
		}
		String notOnOrAfter = conditions.getAttribute("NotOnOrAfter");
		if (!notOnOrAfter.isEmpty() && !now.isBefore(Instant.parse(notOnOrAfter))) {
			throw new WSSException("The assertion expired at " + notOnOrAfter);
		}
	}
}
