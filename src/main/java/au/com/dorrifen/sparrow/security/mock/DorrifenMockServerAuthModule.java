/*
 * Server authentication module that writes a debug line for each callback and does no checking of
 * its own. validateRequest and secureResponse both report SEND_SUCCESS for any message, and
 * servlet requests are the only message type it declares.
 */
package au.com.dorrifen.sparrow.security.mock;

import au.com.dorrifen.sparrow.security.SparrowSecurityLoggingHelper;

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
 * Simple Mock Authentication Module.
 */
public class DorrifenMockServerAuthModule extends SparrowSecurityLoggingHelper implements ServerAuthModule {

	/**
	 * The policies, handler and options are not used, and the call only writes a debug line.
	 */
	@Override
	public void initialize(MessagePolicy requestPolicy, MessagePolicy responsePolicy, CallbackHandler handler, Map options) throws AuthException {

		//TODO: Do initial setup with the policies and callback handler

		SparrowSecurityLoggingHelper.debug("DorrifenSAMLServerAuthModule.initialise()");

	}

	@Override
	public AuthStatus validateRequest(MessageInfo messageInfo, Subject clientSubject, Subject serviceSubject) throws AuthException {

		SparrowSecurityLoggingHelper.debug("DorrifenSAMLServerAuthModule.validateRequest()");

		// Nothing is added to clientSubject, so this module establishes no caller identity.
		return AuthStatus.SEND_SUCCESS;
	}

	@Override
	public Class[] getSupportedMessageTypes() {

		SparrowSecurityLoggingHelper.debug("DorrifenSAMLServerAuthModule.getSupportedMessageTypes()");

		// A new single-element array is built on each call, so callers may change it without
		// affecting later calls.
		return new Class[]{HttpServletRequest.class};
	}

	@Override
	public void cleanSubject(MessageInfo messageInfo, Subject subject) throws AuthException {
		//TODO implement this method to clean the Subject
	}

	@Override
	public AuthStatus secureResponse(MessageInfo messageInfo, Subject serviceSubject) throws AuthException {

		SparrowSecurityLoggingHelper.debug("DorrifenSAMLServerAuthModule.secureResponse()");

		return AuthStatus.SEND_SUCCESS;
	}
}
