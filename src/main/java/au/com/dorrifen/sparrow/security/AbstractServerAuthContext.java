/*
 * Provides shared behaviour for JASPI server auth contexts. Subclasses pass a class label and a
 * mechanism name to the constructor, which stores them and logs a context-initialised security
 * event tagged with that mechanism. cleanSubject and secureResponse only write a debug line, and
 * secureResponse returns SEND_SUCCESS without touching the response. isResourceProtected reads the
 * container's mandatory flag from the message info map, so subclasses can decide whether a missing
 * or bad credential should block the request.
 */
package au.com.dorrifen.sparrow.security;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ServerAuthContext;

import org.slf4j.Logger;

public abstract class AbstractServerAuthContext implements ServerAuthContext {

	/**
	 * Logger from the helper's own logging context, so debug output goes to the security logging
	 * setup rather than the default one.
	 */
	protected Logger logger = SparrowSecurityLoggingHelper.securityLogger;
	protected String implementationClass;
	protected String authenticationMechanism;


	protected AbstractServerAuthContext(String implementationClass, String authenticationMechanism) {

		this.implementationClass = implementationClass;
		this.authenticationMechanism = authenticationMechanism;

		// Runs after both fields are set because logSecurityEvent reads authenticationMechanism;
		// the user is null since no caller is known yet.
		logSecurityEvent(null, SparrowSecurityLoggingHelper.SecurityEvent.ContextInitialised);
	}

	protected void logSecurityEvent(String user, SparrowSecurityLoggingHelper.SecurityEvent eventType) {
		SparrowSecurityLoggingHelper.logSecurityEvent(user,authenticationMechanism, eventType);

	}
	

    public void cleanSubject(MessageInfo messageInfo, Subject subject) throws AuthException {
        logger.debug("{}.cleanSubject() called", implementationClass);
    }
    
	protected static boolean isResourceProtected(MessageInfo messageInfo) {

	    // The map value is cast to String, so a value of any other type here throws
	    // ClassCastException.
	    String isMandatoryValue = (String)messageInfo.getMap().get(WebSphereSecurityHelper.IS_MANDATORY_INFO_KEY);

	    if (isMandatoryValue == null) {
	        // Resource is protected by default.
	        return true;
	    }

	    // Boolean.valueOf gives true only for "true" in any letter case, so other text such as
	    // "yes" marks the resource unprotected.
	    return Boolean.valueOf(isMandatoryValue).booleanValue();
	}
	
	public AuthStatus secureResponse(MessageInfo messageInfo, Subject serviceSubject) throws AuthException {
		logger.debug("{}.secureResponse()", implementationClass);
		return AuthStatus.SEND_SUCCESS;
	}
}
