/*
 * A minimal ServerAuthModule that accepts every request: validateRequest and secureResponse both
 * return SUCCESS without looking at the message or the subjects, and cleanSubject does nothing.
 * Every callback except cleanSubject writes an info line through the security logging helper, so
 * calls can be traced. HttpServletRequest is its only supported message type, and initialize
 * ignores its policies, handler and options.
 */
package au.com.dorrifen.sparrow.security;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.MessagePolicy;
import javax.security.auth.message.module.ServerAuthModule;
import javax.servlet.http.HttpServletRequest;

/**
 * Basic Sparrow SAML Module
 */
@SuppressWarnings("rawtypes")
public class DorrifenSAMLServerAuthModule implements ServerAuthModule {


	@SuppressWarnings("unchecked")

	public void initialize(MessagePolicy requestPolicy, MessagePolicy responsePolicy, CallbackHandler handler, Map options) throws AuthException {
		SparrowSecurityLoggingHelper.info("DorrifenSAMLServerAuthModule.initialise()");
	}

    @SuppressWarnings("unchecked")
	public AuthStatus validateRequest(MessageInfo messageInfo, Subject clientSubject, Subject serviceSubject) throws AuthException {
		SparrowSecurityLoggingHelper.info("DorrifenSAMLServerAuthModule.validateRequest");
		// No credentials are added to clientSubject, so the request goes on with whatever the
		// container already holds.
		return AuthStatus.SUCCESS;
	}

	public Class[] getSupportedMessageTypes() {
		SparrowSecurityLoggingHelper.info("DorrifenSAMLServerAuthModule.getSupportedMessageTypes");
		// A new array is built on each call, so callers never share one copy.
		return new Class[] { HttpServletRequest.class };
    }

	public void cleanSubject(MessageInfo messageInfo, Subject subject) throws AuthException {
	}
	
	public AuthStatus secureResponse(MessageInfo messageInfo, Subject serviceSubject) throws AuthException {
		SparrowSecurityLoggingHelper.info("DorrifenSAMLServerAuthModule.secureResponse");
		return AuthStatus.SUCCESS;
	}
}
