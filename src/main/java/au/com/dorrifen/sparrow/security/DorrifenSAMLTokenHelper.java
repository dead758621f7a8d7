package au.com.dorrifen.sparrow.security;

import com.ibm.websphere.wssecurity.wssapi.WSSException;
import com.ibm.websphere.wssecurity.wssapi.token.SAMLToken;
import com.ibm.websphere.wssecurity.wssapi.token.SAMLTokenFactory;
import com.ibm.wsspi.wssecurity.core.SoapSecurityException;
import com.ibm.wsspi.wssecurity.core.config.KeyStoreConfig;
import com.ibm.wsspi.wssecurity.saml.config.ConsumerConfig;
import com.ibm.wsspi.wssecurity.saml.data.SAMLAttribute;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * DorrifenSAMLTokenHelper reads the SAML assertion out of the configured token header(s). It validates the assertion in the header and creates the subject details.
 * The following properties are exposed within the configuration.
 * <ul><li> dorrifen.saml.trust.store.name - the name of the trust store used for validation of the assertion. (default: NodeDefaultTrustStore)</li>
 * <li>dorrifen.saml.trust.token.header - comma separated list of headers used to hold the SAML assertion (default: sparrowsaml)</li>
 * <li>dorrifen.saml.trust.groups.attribute - the name of the attribute which holds the list of credential groups. (default: AZN_CRED_GROUPS)</li>
 * <li>dorrifen.saml.intermediary.certificates - comma separated list of CA Intermediate certificate file names</li>
 * </ul>
 */

public class DorrifenSAMLTokenHelper {
  private String[] tokenHeaders;
  private String trustStoreName;
  private String groupsAttribute;
  private String longNameAttribute;
  
  private SAMLTokenFactory samlTokenFactory;
  private KeyStoreConfig trustStoreConfig;
  private CertStore intermediaryStore;

  DorrifenSAMLTokenHelper(Map<String, String> properties) throws RuntimeException {
    String tokenHeaderValue = getValue(properties, DORRIFEN_SAML_TRUST_TOKEN_HEADER_PROPERTY, DORRIFEN_SAML_TRUST_TOKEN_HEADER_DEFAULT);
    // Each name is trimmed as it is split, so "a, b" yields the header names "a" and "b".
    tokenHeaders = tokenHeaderValue.trim().split("\\s*,\\s*");
    SparrowSecurityLoggingHelper.securityLogger.info("Token Header value: " + tokenHeaderValue);
    trustStoreName = getValue(properties, DORRIFEN_SAML_TRUST_STORE_NAME_PROPERTY, DORRIFEN_SAML_TRUST_STORE_NAME_DEFAULT);
    groupsAttribute = getValue(properties, DORRIFEN_SAML_TRUST_GROUPS_ATTRIBUTE_PROPERTY, DORRIFEN_SAML_TRUST_GROUPS_ATTRIBUTE_DEFAULT);
    longNameAttribute = getValue(properties, DORRIFEN_SAML_TRUST_LONGNAME_ATTRIBUTE_PROPERTY, DORRIFEN_SAML_TRUST_LONGNAME_ATTRIBUTE_DEFAULT);
    
    String baseLocation = System.getProperty("sparrowNest");
    if (baseLocation == null) {
      baseLocation = "/sparrow/nest00";
    }
    String defaultCertificateLocation = baseLocation + "/configuration/container/certificate/";
    // A trailing "/" is always appended, so a configured path may end with or without one; a
    // doubled slash is tolerated by the file system.
    String certificateLocation= getValue(properties, DORRIFEN_SAML_INTERMEDIARY_LOCATION_PROPERTY, defaultCertificateLocation) + "/";
    String certificateNames = getValue(properties, DORRIFEN_SAML_INTERMEDIARY_CERTIFICATES_PROPERTY,"");
    List<X509Certificate> intermediaryCertificates = new ArrayList<X509Certificate>();
    // With no certificate names configured, no intermediary store is created and intermediaryStore
    // stays null.
    if(certificateNames.length() > 0) {
	    try {
	    	List<String> certificateList = Arrays.asList(certificateNames.split(","));
		    CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    for (String certificateName : certificateList) {
		        // Each name is trimmed before being joined to the directory, so "a.pem, b.pem"
		        // resolves both files.
		        X509Certificate cert = (X509Certificate) cf.generateCertificate(new FileInputStream(certificateLocation+certificateName.trim()));        
		        intermediaryCertificates.add(cert);
		        SparrowSecurityLoggingHelper.info(DorrifenSAMLTokenHelper.class.getCanonicalName() + "Adding Intermediary Certificate for "+cert.getSubjectDN());
		    }
			if (intermediaryCertificates.size() > 0) {
		      intermediaryStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediaryCertificates));      
			}
	    } catch (Exception e) {
		      SparrowSecurityLoggingHelper.securityLogger.error("Initialisation error instantiating {}", DorrifenSAMLTokenHelper.class.getCanonicalName(), e);
		      throw new RuntimeException("Initialisation error instantiating" + DorrifenSAMLTokenHelper.class.getCanonicalName());
	    }         
    }
    try {
      samlTokenFactory = SAMLTokenFactory.getInstance("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
      trustStoreConfig = SAMLTokenFactory.newKeyStoreConfig(trustStoreName);
      // Validating here makes a misnamed trust store fail at startup instead of on the first
      // request.
      trustStoreConfig.validate();
    } catch (WSSException wsse) {
      String message = DorrifenSAMLTokenHelper.class.getCanonicalName() + " Initialisation error instantiating SAMLTokenFactory";
      SparrowSecurityLoggingHelper.securityLogger.error(message, wsse);
      throw new RuntimeException(message,wsse);
    } catch (SoapSecurityException sse) {
      String message = DorrifenSAMLTokenHelper.class.getCanonicalName()+"  Initialisation error configuring Trust Store '" + trustStoreName + "'";
      SparrowSecurityLoggingHelper.securityLogger.error(message, sse);
      throw new RuntimeException(message,sse);
    }
  }

  /**
   * A missing map or missing key yields the default; an empty string value is returned as is, not
   * replaced by the default.
   */
  String getValue(Map<String, String>properties, String propertyName, String defaultValue) {
    if (properties == null) {
      return defaultValue;
    }
    String value = properties.get(propertyName);
    return value == null? defaultValue: value;
  }

  /**
   * Retrieve the text from the first tokenHeader header holding a SAML assertion
   * @param httpServletRequest a not null HTTPServletRequest
   * @return the header as a string, or null if no header holds an assertion
   */
  String getSAMLTokenText(HttpServletRequest httpServletRequest) {
    // Headers are checked in configured order and the first match wins, so order in the property
    // sets precedence.
    for (String header : tokenHeaders) {
      String headerValue = httpServletRequest.getHeader(header);
      // Only a value starting with the exact prefix "<saml:" counts, so an assertion with a
      // different namespace prefix or leading whitespace is skipped and the next header is tried.
      if ((headerValue != null) && (headerValue.startsWith("<saml:"))) {
        return headerValue;
      }
    }
    return null;
  }

  /**
   * Retrieves the text from the tokenHeader header as an InputStream
   * @param httpServletRequest a not null HTTPServletRequest
   * @return the header as an InputStream.
   */
  final InputStream getSAMLTokenTextAsInputStream(HttpServletRequest httpServletRequest) {
    // A null from getSAMLTokenText makes getBytes throw NullPointerException, so callers must
    // first confirm a header holds an assertion.
    String samlTokenText = getSAMLTokenText(httpServletRequest);
    byte[] bytes;
    try {
      // A request that names no charset gives null here, and the default charset is taken.
      String characterEncoding = httpServletRequest.getCharacterEncoding();
      bytes = characterEncoding == null ? samlTokenText.getBytes() : samlTokenText.getBytes(characterEncoding);
    } catch (UnsupportedEncodingException uee) {
      throw new RuntimeException("Server doesn't support its own Http Encoding - screwy!", uee);
    }
    return new ByteArrayInputStream(bytes);
  }
  
  /**
   * Extracts the various group memberships as defined by the groups attribute from a SAML token
   * @param samlToken the token to search
   * @return the group values, or null if the token has no groups attribute
   */
  public String[] extractGroups(SAMLToken samlToken) {
	  for (SAMLAttribute samlAttribute : samlToken.getSAMLAttributes()) {
		  if (samlAttribute.getName().equals(groupsAttribute)) {
			  return samlAttribute.getStringAttributeValue();
		  }
	  }
	  return null;
  }

  /**
   * Get domain of token Issuer
   * @param samlToken the token to read the issuer from
   * @return the issuer name without any leading scheme
   */
  public static String extractIssuer(SAMLToken samlToken) {
	  String issuer = samlToken.getSAMLIssuerName();
	  if (issuer.startsWith("http")) {
		  issuer = issuer.substring(issuer.indexOf("//") + 2);
	  }
	  return issuer;
  }

  
  /**
   * Validates a SAML Assertion and returns it as a SAMLToken
   * @param httpServletRequest the HttpServletRequest holding the assertion in the appropriate header.
   * @return the Till SAMLToken
   * @throws WSSException
   */
  public SAMLToken validateSAMLAssertion(HttpServletRequest httpServletRequest) throws WSSException {
    return validateSAMLAssertion(getSAMLTokenTextAsInputStream(httpServletRequest));
  }
  
 /**
 * Validates a SAML Assertion and returns it as a SAMLToken.
 * @param inputStream representation of the SAML assertion
 * @return the Till SAMLToken
 * @throws WSSException
 */
public SAMLToken validateSAMLAssertion(InputStream inputStream) throws WSSException {
	// A fresh consumer config is built per call so that the shared factory and trust store can
	// serve concurrent requests without shared mutable state.
	ConsumerConfig consumerConfig = samlTokenFactory.newConsumerConfig();
	consumerConfig.setTrustStoreConfig(trustStoreConfig);
	// The intermediary store is optional; without it, chains must resolve from the trust store
	// alone.
	if (intermediaryStore != null) {
	    consumerConfig.addCertStore(intermediaryStore);
	}
	return validateSAMLAssertion(inputStream, samlTokenFactory, consumerConfig);
  }

  static SAMLToken validateSAMLAssertion(InputStream inputStream, SAMLTokenFactory samlTokenFactory, ConsumerConfig samlConsumerConfig) throws WSSException {
    return samlTokenFactory.newSAMLToken(samlConsumerConfig, inputStream);
  }

  @Override
  public String toString() {
	return String.format("DorrifenSAMLTokenHelper{tokenHeaders='%s', trustStoreName='%s', groupsAttribute='%s'}",
	     Arrays.toString(tokenHeaders), trustStoreName, groupsAttribute);
  }  
  
  /**
   * Builds the subject hashtable from the NameID, issuer, groups and long name; groupList or
   * longName stay null when the token lacks those attributes.
   */
  public Hashtable generateSubjectDetails(SAMLToken samlToken) {
	String userId = samlToken.getSAMLNameID().getValue();
	String issuer = DorrifenSAMLTokenHelper.extractIssuer(samlToken);
	ArrayList<String> groupList = null;
	String longName = null;
	for (SAMLAttribute samlAttribute : samlToken.getSAMLAttributes()) {
			  if (groupsAttribute.equals(samlAttribute.getName())) {
				  groupList = new ArrayList<String>(Arrays.asList(samlAttribute.getStringAttributeValue()));
			  }
			  if (longNameAttribute.equals(samlAttribute.getName())) {
				  // Only the first value of the long name attribute is used; an attribute with no
				  // values throws ArrayIndexOutOfBoundsException here.
				  longName = samlAttribute.getStringAttributeValue()[0];
			  }
	}
	return WebSphereSecurityHelper.generateSubjectDetails(userId, issuer, groupList, longName); 
  }

  /**
   * Name of JCX property used to store the abosolute or relative name of the trust store look up in the JKS container. (Defaults to DORRIFEN_SAML_TRUST_STORE_NAME_DEFAULT)
   */
  public static final String DORRIFEN_SAML_TRUST_STORE_NAME_PROPERTY = "dorrifen.saml.trust.store.name";
  public static final String DORRIFEN_SAML_TRUST_STORE_NAME_DEFAULT = "NodeDefaultTrustStore";

  /**
   * Names of JCX properties used to hold the directory of the intermediary certificates and the comma separated list of their file names.
   */
   public static final String DORRIFEN_SAML_INTERMEDIARY_LOCATION_PROPERTY = "dorrifen.saml.intermediary.location";
   public static final String DORRIFEN_SAML_INTERMEDIARY_CERTIFICATES_PROPERTY = "dorrifen.saml.intermediary.certificates";

  /**
   * Name of JCX property used to hold the SAML Token header to look for. (Defaults to DORRIFEN_SAML_TRUST_TOKEN_HEADER_DEFAULT)
   */
  public static final String DORRIFEN_SAML_TRUST_TOKEN_HEADER_PROPERTY = "dorrifen.saml.trust.token.header";
  public static final String DORRIFEN_SAML_TRUST_TOKEN_HEADER_DEFAULT = "sparrowsaml";

  /**
   * Name of JCX property used to hold the name of the SAML attribute listing the credential groups (Defaults to DORRIFEN_SAML_TRUST_GROUPS_ATTRIBUTE_DEFAULT).
   */
  public static final String DORRIFEN_SAML_TRUST_GROUPS_ATTRIBUTE_PROPERTY = "dorrifen.saml.trust.groups.attribute";
  public static final String DORRIFEN_SAML_TRUST_GROUPS_ATTRIBUTE_DEFAULT = "AZN_CRED_GROUPS";

  /**
   * Name of JCX property used to hold the longName for the subject to look for. (Defaults to DORRIFEN_SAML_TRUST_LONGNAME_ATTRIBUTE_DEFAULT)
   */
  public static final String DORRIFEN_SAML_TRUST_LONGNAME_ATTRIBUTE_PROPERTY = "dorrifen.saml.trust.longname.attribute";
  public static final String DORRIFEN_SAML_TRUST_LONGNAME_ATTRIBUTE_DEFAULT = "AZN_CRED_AUTHZN_ID";

  public static final String AUTHENTICATE_HEADER = "WWW-Authenticate";
  public static final String UNAUTHENTICATED_USER = "unauthenticated";
}
