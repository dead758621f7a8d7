/*
 * Authenticates each HTTP request by getting SAML token text through the token helper, validating
 * it, and storing the resulting credentials on the client subject. The result depends on whether
 * the resource is protected. On a protected resource, a missing token sends a 401 challenge, and a
 * rejected or unauthenticated assertion gives FAILURE. On an unprotected resource, both cases
 * return SUCCESS and the request continues unauthenticated. Successful and failed authentications
 * are logged as security events.
 */
package au.com.dorrifen.sparrow.security;

import com.ibm.websphere.wssecurity.wssapi.WSSException;
import com.ibm.websphere.wssecurity.wssapi.token.SAMLToken;

import java.io.ByteArrayInputStream;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DorrifenSAMLServerAuthContext extends AbstractServerAuthContext {

	private DorrifenSAMLTokenHelper dorrifenSAMLTokenHelper;

	DorrifenSAMLServerAuthContext(DorrifenSAMLTokenHelper dorrifenSAMLTokenHelper) {
		// Every security event from this context carries the mechanism label "SAML".
		super(DorrifenSAMLServerAuthContext.class.getSimpleName(),"SAML");
		this.dorrifenSAMLTokenHelper=dorrifenSAMLTokenHelper;
	}
	
    public AuthStatus validateRequest(MessageInfo messageInfo, Subject clientSubject, Subject serviceSubject) throws AuthException {
		HttpServletRequest httpServletRequest = (HttpServletRequest)messageInfo.getRequestMessage();
		
		// Computed before the token check because every branch below depends on it.
		boolean pageProtected = isResourceProtected(messageInfo);
		logger.debug("Remote User {} accessing {} with isResourceProtected() {}", httpServletRequest.getRemoteUser(), httpServletRequest.getRequestURI(), pageProtected);

		// A null result means no token was found in the request.
		String samlTokenText = dorrifenSAMLTokenHelper.getSAMLTokenText(httpServletRequest);
		
		if (samlTokenText==null) {
			if (pageProtected) {
				logger.debug("{}.validateRequest() No SAML Token Received and resource {} is protected - sending 401", implementationClass, httpServletRequest.getRequestURI());
				HttpServletResponse httpServletResponse = (HttpServletResponse)messageInfo.getResponseMessage();
				// Sets the challenge header and the 401 status on the response; SEND_CONTINUE then
				// tells the container that the response is ready to go back to the client.
				httpServletResponse.setHeader(DorrifenSAMLTokenHelper.AUTHENTICATE_HEADER, "sparrowsaml");
				httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			} else {
				logger.debug("{}.validateRequest() No SAML Token Received and resource {} is unprotected - continuing unauthenticated", implementationClass, httpServletRequest.getRequestURI());
				// No credentials are added to the subject, so the request reaches the unprotected
				// resource unauthenticated.
				return AuthStatus.SUCCESS;
			}
			return AuthStatus.SEND_CONTINUE;
		}
		
		try {
			// The token text is wrapped as a byte stream for the helper; a WSSException from
			// validation is handled in the catch below.
			SAMLToken samlToken = dorrifenSAMLTokenHelper.validateSAMLAssertion(new ByteArrayInputStream(samlTokenText.getBytes()));
			// An assertion naming the helper's unauthenticated-user ID counts as no credential:
			// FAILURE if the resource is protected, SUCCESS otherwise, and nothing is added to the
			// subject.
			if(DorrifenSAMLTokenHelper.UNAUTHENTICATED_USER.equals(samlToken.getSAMLNameID().getValue())) {
				logger.debug("{}.validateRequest() SAML Token Received but asserted user is '{}'", implementationClass, DorrifenSAMLTokenHelper.UNAUTHENTICATED_USER);
				if(pageProtected) {
					logSecurityEvent(DorrifenSAMLTokenHelper.UNAUTHENTICATED_USER, SparrowSecurityLoggingHelper.SecurityEvent.AuthenticationFailed);
					return AuthStatus.FAILURE;
				} else {
					return AuthStatus.SUCCESS;
				}
			}
			// Both the helper-built subject details and the raw token go in as private
			// credentials, so later code can read the token back from the subject.
			clientSubject.getPrivateCredentials().add(dorrifenSAMLTokenHelper.generateSubjectDetails(samlToken));
			clientSubject.getPrivateCredentials().add(samlToken);
			logSecurityEvent(samlToken.getSAMLNameID().getValue(), SparrowSecurityLoggingHelper.SecurityEvent.Authenticated);
			return AuthStatus.SUCCESS;

		} catch(WSSException wsse) {
			// The exception is the trailing argument, so SLF4J logs it with its stack trace
			// instead of using it for a placeholder.
			logger.warn("{}.validateRequest() failed", implementationClass, wsse);
			if(pageProtected) {
				// The user is null because validation failed before a name ID could be read.
				logSecurityEvent(null, SparrowSecurityLoggingHelper.SecurityEvent.AuthenticationFailed);
				return AuthStatus.FAILURE;
			} else {
				return AuthStatus.SUCCESS;
			}
		}
	}
}
