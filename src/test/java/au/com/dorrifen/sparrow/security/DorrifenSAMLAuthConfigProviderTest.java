/*
 * Drives the SAML provider end to end, the way the container would. Each validate call builds a
 * fresh provider from the given properties, takes its HttpServlet server config for one
 * application, picks the auth context for a mocked MessageInfo and runs validateRequest. The
 * request, response and client subject are fields shared by every call within a test, so mock
 * interactions and subject credentials build up across calls. The rejection test relies on this to
 * show that none of its calls added a credential. Assertion files and the intermediate PEM are
 * read from the directory named by the websphere.keystore.dir system property.
 */
package au.com.dorrifen.sparrow.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.ibm.websphere.wssecurity.wssapi.token.SAMLToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class DorrifenSAMLAuthConfigProviderTest {

	/**
	 * Null when the build does not set websphere.keystore.dir, and then Paths.get throws on the
	 * first assertion read.
	 */
	static final String SAML_DIRECTORY = System.getProperty("websphere.keystore.dir");

	static String assertion(String name) throws IOException {
		// Reads <name>.xml whole as UTF-8, so assertion("valid") gives the text of valid.xml,
		// which is then put unchanged into a request header.
		return new String(Files.readAllBytes(Paths.get(SAML_DIRECTORY, name + ".xml")), StandardCharsets.UTF_8);
	}

	/**
	 * Returns a new mutable map on every call, so a test can add or remove entries without
	 * affecting another test.
	 */
	static Map<String, String> properties() {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(DorrifenSAMLTokenHelper.DORRIFEN_SAML_INTERMEDIARY_LOCATION_PROPERTY, SAML_DIRECTORY);
		properties.put(DorrifenSAMLTokenHelper.DORRIFEN_SAML_INTERMEDIARY_CERTIFICATES_PROPERTY, "intermediate.pem");
		return properties;
	}

	private final HttpServletRequest request = mock(HttpServletRequest.class);
	private final HttpServletResponse response = mock(HttpServletResponse.class);
	private final Subject clientSubject = new Subject();

	/**
	 * A null isMandatory leaves the key out of the map entirely. The tests show that a rejected
	 * assertion then fails just as it does on a protected resource, while "false" lets the request
	 * through.
	 */
	private AuthStatus validate(Map<String, String> properties, String header, String assertion, String isMandatory) throws Exception {
		// Only the named header is stubbed, so every other header of the mocked request answers
		// null.
		when(request.getHeader(header)).thenReturn(assertion);
		Map<String, Object> map = new HashMap<String, Object>();
		if (isMandatory != null) {
			map.put(WebSphereSecurityHelper.IS_MANDATORY_INFO_KEY, isMandatory);
		}
		MessageInfo messageInfo = mock(MessageInfo.class);
		when(messageInfo.getRequestMessage()).thenReturn(request);
		when(messageInfo.getResponseMessage()).thenReturn(response);
		when(messageInfo.getMap()).thenReturn(map);
		ServerAuthConfig config = new DorrifenSAMLAuthConfigProvider(properties, null).getServerAuthConfig("HttpServlet", "default_host /app", null);
		// The context id is derived from the MessageInfo itself. Passing null for the subject,
		// policies and properties shows the provider needs none of them in these cases.
		return config.getAuthContext(config.getAuthContextID(messageInfo), null, null).validateRequest(messageInfo, clientSubject, null);
	}

	@Test
	void signedAssertionAuthenticatesTheCaller() throws Exception {
		assertEquals(AuthStatus.SUCCESS, validate(properties(), "sparrowsaml", assertion("valid"), null));
		// The provider hands over the identity as a Hashtable of com.ibm.wsspi.security.cred keys
		// among the subject's private credentials, and the first such Hashtable is the one
		// checked.
		Hashtable<?, ?> details = clientSubject.getPrivateCredentials(Hashtable.class).iterator().next();
		assertEquals("alice", details.get("com.ibm.wsspi.security.cred.securityName"));
		assertEquals("alice", details.get("com.ibm.wsspi.security.cred.uniqueId"));
		assertEquals("idp.dorrifen.test", details.get("com.ibm.wsspi.security.cred.realm"));
		// The groups are compared as a List, so they must also arrive in this order.
		assertEquals(Arrays.asList("admins", "staff"), details.get("com.ibm.wsspi.security.cred.groups"));
		assertEquals("cn=alice,o=dorrifen", details.get("com.ibm.wsspi.security.cred.longSecurityName"));
		// The validated SAMLToken is stored beside the Hashtable, which is where
		// SparrowSecurityHelper.getSAMLToken looks for it.
		assertEquals("alice", clientSubject.getPrivateCredentials(SAMLToken.class).iterator().next().getSAMLNameID().getValue());
	}

	@Test
	void missingAssertionIsAskedForOnlyOnAProtectedResource() throws Exception {
		assertEquals(AuthStatus.SUCCESS, validate(properties(), "sparrowsaml", null, "false"));
		// On an unprotected resource a missing assertion is not challenged, and nothing at all is
		// written to the response.
		verifyNoInteractions(response);
		// On a protected resource the same missing assertion yields a 401 challenge whose
		// WWW-Authenticate value is the header name. SEND_CONTINUE tells the container to send
		// that prepared response.
		assertEquals(AuthStatus.SEND_CONTINUE, validate(properties(), "sparrowsaml", null, "true"));
		verify(response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		verify(response).setHeader("WWW-Authenticate", "sparrowsaml");
	}

	@Test
	void rejectedAssertionsFailOnlyOnAProtectedResource() throws Exception {
		String valid = assertion("valid");
		assertEquals(AuthStatus.FAILURE, validate(properties(), "sparrowsaml", assertion("unauthenticated"), null));
		// Changing the signed text alice to mallory invalidates the signature, so a tampered copy
		// of a valid assertion is rejected.
		assertEquals(AuthStatus.FAILURE, validate(properties(), "sparrowsaml", valid.replace(">alice<", ">mallory<"), null));
		assertEquals(AuthStatus.FAILURE, validate(properties(), "sparrowsaml", assertion("expired"), null));
		// Without the intermediate certificates the signer cannot be chained to the trust store,
		// so even the untampered assertion fails.
		Map<String, String> withoutIntermediate = properties();
		withoutIntermediate.remove(DorrifenSAMLTokenHelper.DORRIFEN_SAML_INTERMEDIARY_CERTIFICATES_PROPERTY);
		assertEquals(AuthStatus.FAILURE, validate(withoutIntermediate, "sparrowsaml", valid, null));
		// With isMandatory "false" a rejected assertion no longer fails the request. The closing
		// check shows it still adds no credential to the subject.
		assertEquals(AuthStatus.SUCCESS, validate(properties(), "sparrowsaml", assertion("unauthenticated"), "false"));
		assertEquals(AuthStatus.SUCCESS, validate(properties(), "sparrowsaml", assertion("expired"), "false"));
		assertTrue(clientSubject.getPrivateCredentials().isEmpty());
	}

	@Test
	void everyHeaderOfTheListIsRead() throws Exception {
		Map<String, String> properties = properties();
		// The mock answers only getHeader("othersaml"), so finding the assertion proves that the
		// second name of the list is tried with its leading space trimmed.
		properties.put(DorrifenSAMLTokenHelper.DORRIFEN_SAML_TRUST_TOKEN_HEADER_PROPERTY, "sparrowsaml, othersaml");
		assertEquals(AuthStatus.SUCCESS, validate(properties, "othersaml", assertion("valid"), null));
	}

	@Test
	void missingTrustStoreFailsTheProvider() {
		Map<String, String> properties = properties();
		// A trust store name that resolves to nothing makes the constructor itself throw, so the
		// failure comes at construction rather than on a request.
		properties.put(DorrifenSAMLTokenHelper.DORRIFEN_SAML_TRUST_STORE_NAME_PROPERTY, "MissingTrustStore");
		assertThrows(RuntimeException.class, () -> new DorrifenSAMLAuthConfigProvider(properties, null));
	}

	@Test
	void loggingConfigurationIsLoaded() {
		// The cast throws ClassCastException unless SLF4J is bound to Logback. The appender check
		// proves the configuration attached at least one appender to the security logger.
		assertTrue(((ch.qos.logback.classic.Logger) SparrowSecurityLoggingHelper.securityLogger).iteratorForAppenders().hasNext());
	}
}
