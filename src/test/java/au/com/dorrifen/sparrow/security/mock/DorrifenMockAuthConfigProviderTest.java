/*
 * Exercises the mock provider's cookie-based login. Each validate call builds a fresh provider, so
 * the only state carried between requests is what the request, response, shared MessageInfo map
 * and client subject hold. A login names the user with the mockUserId parameter, the groups with a
 * colon-separated mockGroups header and the issuer with the mockIssuer parameter, and answers with
 * three cookies. Later requests authenticate from those cookies alone, and mockLogout expires the
 * cookies and fails the request.
 */
package au.com.dorrifen.sparrow.security.mock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import au.com.dorrifen.sparrow.security.WebSphereSecurityHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class DorrifenMockAuthConfigProviderTest {

	private final HttpServletRequest request = mock(HttpServletRequest.class);
	private final HttpServletResponse response = mock(HttpServletResponse.class);
	private final Subject clientSubject = new Subject();
	/**
	 * Starts empty, so no IS_MANDATORY entry exists unless a test adds one. With no entry, a
	 * request without a user fails, as it would on a protected resource.
	 */
	private final Map<Object, Object> map = new HashMap<Object, Object>();

	private AuthStatus validate() throws Exception {
		MessageInfo messageInfo = mock(MessageInfo.class);
		when(messageInfo.getRequestMessage()).thenReturn(request);
		when(messageInfo.getResponseMessage()).thenReturn(response);
		when(messageInfo.getMap()).thenReturn(map);
		ServerAuthConfig config = new DorrifenMockAuthConfigProvider(null, null).getServerAuthConfig("HttpServlet", "default_host /app", null);
		return config.getAuthContext(config.getAuthContextID(messageInfo), null, null).validateRequest(messageInfo, clientSubject, null);
	}

	/**
	 * Verifies exactly count addCookie calls and returns the captured cookies in call order, so
	 * index 0 is the first cookie set.
	 */
	private List<Cookie> cookies(int count) {
		ArgumentCaptor<Cookie> cookies = ArgumentCaptor.forClass(Cookie.class);
		verify(response, times(count)).addCookie(cookies.capture());
		return cookies.getAllValues();
	}

	@Test
	void mockLoginAuthenticatesAndSetsItsCookies() throws Exception {
		when(request.getParameter("mockUserId")).thenReturn("alice");
		// The groups come from a header, while the user and issuer come from parameters; the value
		// is split on the colon into admins and staff.
		when(request.getHeader("mockGroups")).thenReturn("admins:staff");
		when(request.getParameter("mockIssuer")).thenReturn("idp.dorrifen.test");
		assertEquals(AuthStatus.SUCCESS, validate());
		Hashtable<?, ?> details = clientSubject.getPrivateCredentials(Hashtable.class).iterator().next();
		assertEquals("alice", details.get("com.ibm.wsspi.security.cred.securityName"));
		assertEquals(Arrays.asList("admins", "staff"), details.get("com.ibm.wsspi.security.cred.groups"));
		assertEquals("idp.dorrifen.test", details.get("com.ibm.wsspi.security.cred.realm"));
		List<Cookie> cookies = cookies(3);
		// The cookies are set in the order user, groups, issuer, each keeping the value it was
		// given, with the groups still joined by a colon.
		assertEquals("mockUserId=alice mockGroups=admins:staff mockIssuer=idp.dorrifen.test",
				cookies.get(0).getName() + "=" + cookies.get(0).getValue() + " " + cookies.get(1).getName() + "=" + cookies.get(1).getValue()
				+ " " + cookies.get(2).getName() + "=" + cookies.get(2).getValue());
	}

	@Test
	void cookiesOfAMockLoginAuthenticateTheNextRequest() throws Exception {
		// No parameters are given here: two cookies without an issuer are enough to authenticate,
		// and the group cookie is split on the colon as at login.
		when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("mockUserId", "alice"), new Cookie("mockGroups", "admins:staff") });
		assertEquals(AuthStatus.SUCCESS, validate());
		assertEquals(Arrays.asList("admins", "staff"), clientSubject.getPrivateCredentials(Hashtable.class).iterator().next().get("com.ibm.wsspi.security.cred.groups"));
	}

	@Test
	void logoutClearsTheCookiesAndFails() throws Exception {
		when(request.getParameter("mockLogout")).thenReturn("true");
		when(request.getParameter("mockUserId")).thenReturn("alice");
		assertEquals(AuthStatus.FAILURE, validate());
		for (Cookie cookie : cookies(3)) {
			// A max age of 0 makes the browser delete the cookie, and all three cookies are
			// expired even though only the user id was sent.
			assertEquals(0, cookie.getMaxAge());
		}
		assertTrue(clientSubject.getPrivateCredentials().isEmpty());
	}

	@Test
	void requestWithoutUserFailsOnlyOnAProtectedResource() throws Exception {
		assertEquals(AuthStatus.FAILURE, validate());
		assertTrue(clientSubject.getPrivateCredentials().isEmpty());
		map.put(WebSphereSecurityHelper.IS_MANDATORY_INFO_KEY, "false");
		assertEquals(AuthStatus.SUCCESS, validate());
		assertTrue(clientSubject.getPrivateCredentials().isEmpty());
	}
}
