/*
 * Checks the trust association interceptor against the same assertion files and properties as the
 * provider test. initialize must return 0. isTargetInterceptor claims a request only when its
 * sparrowsaml header holds an assertion. negotiateValidateandEstablishTrust turns a valid
 * assertion into a 200 TAIResult and a rejected one into 401. Each test gets a fresh interceptor
 * and mock request, initialized before it runs.
 */
package au.com.dorrifen.sparrow.security;

import static au.com.dorrifen.sparrow.security.DorrifenSAMLAuthConfigProviderTest.assertion;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ibm.websphere.wssecurity.wssapi.token.SAMLToken;
import com.ibm.wsspi.security.tai.TAIResult;

import java.util.Hashtable;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DorrifenSAMLTokenTAITest {

	private final DorrifenSAMLTokenTAI tai = new DorrifenSAMLTokenTAI();
	private final HttpServletRequest request = mock(HttpServletRequest.class);

	@BeforeEach
	void initialize() {
		Properties properties = new Properties();
		// Properties is a Hashtable, so putAll copies the provider test's map unchanged and the
		// interceptor gets the same intermediate certificate settings.
		properties.putAll(DorrifenSAMLAuthConfigProviderTest.properties());
		assertEquals(0, tai.initialize(properties));
		when(request.getCharacterEncoding()).thenReturn("UTF-8");
	}

	@Test
	void validAssertionEstablishesTrust() throws Exception {
		when(request.getHeader("sparrowsaml")).thenReturn(assertion("valid"));
		assertTrue(tai.isTargetInterceptor(request));
		TAIResult result = tai.negotiateValidateandEstablishTrust(request, null);
		assertEquals(200, result.getStatus());
		Subject subject = result.getSubject();
		// Unlike the JASPIC provider, which keeps the credential Hashtable among private
		// credentials, the interceptor's subject carries it among the public ones; the token is
		// private in both cases.
		assertEquals("alice", subject.getPublicCredentials(Hashtable.class).iterator().next().get("com.ibm.wsspi.security.cred.securityName"));
		assertEquals(1, subject.getPrivateCredentials(SAMLToken.class).size());
	}

	@Test
	void requestWithoutCharsetEstablishesTrust() throws Exception {
		// Overrides the UTF-8 answer set before each test, because trust must still be established
		// when the request declares no character encoding.
		when(request.getCharacterEncoding()).thenReturn(null);
		when(request.getHeader("sparrowsaml")).thenReturn(assertion("valid"));
		assertEquals(200, tai.negotiateValidateandEstablishTrust(request, null).getStatus());
	}

	@Test
	void onlyRequestsWithAnAssertionAreClaimed() {
		assertFalse(tai.isTargetInterceptor(request));
		// A header that is present but holds no assertion is not claimed either, so the header's
		// content is examined and not just its presence.
		when(request.getHeader("sparrowsaml")).thenReturn("alice");
		assertFalse(tai.isTargetInterceptor(request));
	}

	@Test
	void invalidAssertionIsUnauthorized() throws Exception {
		when(request.getHeader("sparrowsaml")).thenReturn(assertion("expired"));
		assertEquals(401, tai.negotiateValidateandEstablishTrust(request, null).getStatus());
	}
}
