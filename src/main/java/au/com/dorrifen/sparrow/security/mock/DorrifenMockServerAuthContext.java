/*
 * Authenticates HTTP requests from a user ID the caller supplies, with no credential check. Each
 * mock value is read from the request; a logout value clears the cookies and fails. A missing user
 * ID fails only on protected resources. A present user ID is echoed back as session cookies so
 * later requests stay signed in. The user, groups and issuer go to WebSphereSecurityHelper, and
 * the resulting hashtable is added to the client subject's private credentials.
 */
package au.com.dorrifen.sparrow.security.mock;

import au.com.dorrifen.sparrow.security.AbstractServerAuthContext;
import au.com.dorrifen.sparrow.security.SparrowSecurityLoggingHelper;
import au.com.dorrifen.sparrow.security.WebSphereSecurityHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DorrifenMockServerAuthContext extends AbstractServerAuthContext  {

	public static final String MOCK_USERID_PARAM="mockUserId";
	public static final String MOCK_GROUPS_PARAM="mockGroups";
	public static final String MOCK_LOGOUT_PARAM="mockLogout";
	public static final String MOCK_ISSUER_PARAM="mockIssuer";
	public static final String MOCK_COOKIE_DOMAIN="DorrifenTestSecurity";

	protected DorrifenMockServerAuthContext() {
		super(DorrifenMockServerAuthContext.class.getSimpleName(), "Mock");
	}

	@Override
	public AuthStatus validateRequest(MessageInfo messageInfo,
										Subject clientSubject,
										Subject serviceSubject)	throws AuthException {

		HttpServletRequest httpServletRequest = (HttpServletRequest) messageInfo.getRequestMessage();
		HttpServletResponse httpServletResponse = (HttpServletResponse) messageInfo.getResponseMessage();

		boolean pageProtected = isResourceProtected(messageInfo);

		logger.debug("Remote User {} accessing {} with isResourceProtected() {}", httpServletRequest.getRemoteUser(), httpServletRequest.getRequestURI(), pageProtected);

		String mockLogout = extractValueFromRequest(httpServletRequest, MOCK_LOGOUT_PARAM);

		// Any non-null value, even an empty one, logs out: the cookies are expired and the request
		// fails before a user ID is examined.
		if(mockLogout != null) {

			removeCookie(httpServletResponse, MOCK_USERID_PARAM);
			removeCookie(httpServletResponse, MOCK_GROUPS_PARAM);
			removeCookie(httpServletResponse, MOCK_ISSUER_PARAM);

			return AuthStatus.FAILURE;
		}

		String mockUser = extractValueFromRequest(httpServletRequest, MOCK_USERID_PARAM);
		
		// Unprotected resources pass anonymously with nothing added to the subject, while
		// protected ones fail and log a failure with no user name.
		if (mockUser == null) {
			if (!pageProtected) {
				return AuthStatus.SUCCESS;
			}
			logSecurityEvent(null, SparrowSecurityLoggingHelper.SecurityEvent.AuthenticationFailed);
			return AuthStatus.FAILURE;
		}
		
		// Re-sent on every success, so an ID first given as a parameter or header keeps working
		// from the cookie alone.
		addCookieValue(httpServletResponse, MOCK_USERID_PARAM, mockUser);

		logSecurityEvent(mockUser, SparrowSecurityLoggingHelper.SecurityEvent.Authenticated);

		String mockGroups = extractValueFromRequest(httpServletRequest, MOCK_GROUPS_PARAM);
		ArrayList<String> mockGroupList = null;
		if (mockGroups != null) {
			addCookieValue(httpServletResponse, MOCK_GROUPS_PARAM, mockGroups);
			// Colon-separated, with spaces around colons ignored: "admin : users:guest" gives
			// [admin, users, guest]. If absent, the list stays null.
			mockGroupList = new ArrayList<String>(Arrays.asList(mockGroups.split("\\s*:\\s*")));
		}

		String mockIssuer = extractValueFromRequest(httpServletRequest, MOCK_ISSUER_PARAM);
		if (mockIssuer != null) {
			addCookieValue(httpServletResponse, MOCK_ISSUER_PARAM, mockIssuer);
		}

		Hashtable subjectHashtable = WebSphereSecurityHelper.generateSubjectDetails(mockUser, mockIssuer, mockGroupList, mockUser);
		clientSubject.getPrivateCredentials().add(subjectHashtable);

		return AuthStatus.SUCCESS;

	}

	/**
	 * Checks parameter, then header, then cookie, and the first non-null value wins. The cookie
	 * loop never breaks, so the last matching cookie is the one kept.
	 */
	private String extractValueFromRequest(HttpServletRequest request, String parameterName) {

		String parameterValue = request.getParameter(parameterName);

		if(parameterValue == null) {
			parameterValue = request.getHeader(parameterName);
		}

		if(parameterValue == null && request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals(parameterName)) {
					parameterValue = cookie.getValue();
				}
			}
		}

		return parameterValue;
	}

	private void addCookieValue(HttpServletResponse response, String parameterName, String parameterValue){

		Cookie cookie = new Cookie(parameterName, parameterValue);
		// A negative max age makes this a browser-session cookie, dropped when the browser closes.
		cookie.setMaxAge(-1);
		response.addCookie(cookie);

		System.out.println("Added cookie: " + cookie);

	}

	private void removeCookie(HttpServletResponse response, String parameterName){

		Cookie cookie = new Cookie(parameterName, "");
		// Max age zero tells the browser to delete the cookie at once, matched by the same name
		// addCookieValue used.
		cookie.setMaxAge(0);
		response.addCookie(cookie);

		System.out.println("Removed cookie: " + cookie);
	}

}
