/*
 * Server-side authentication configuration that maps every message to the single context ID
 * "http". It returns one mock auth context for any ID, subject or properties. It reports itself as
 * protected and leaves the application context and message layer null.
 */
package au.com.dorrifen.sparrow.security.mock;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.security.auth.message.config.ServerAuthContext;

public class DorrifenMockServerAuthConfig implements ServerAuthConfig  {

	/**
	 * Built once per configuration, and getAuthContext never creates another, so every request
	 * goes through this one context.
	 */
	private DorrifenMockServerAuthContext dorrifenMockServerAuthContext = new DorrifenMockServerAuthContext();

	DorrifenMockServerAuthConfig(){
	}

	@Override
	public String getAuthContextID(MessageInfo messageInfo) throws IllegalArgumentException {
		// same context id for every message
		return "http";
	}

	@Override
	public ServerAuthContext getAuthContext(String authContextID,
											Subject serviceSubject,
											Map properties) throws AuthException {

		return dorrifenMockServerAuthContext;
	}

	@Override
	public String getAppContext() {
		return null;
	}

	@Override
	public String getMessageLayer(){
		return null;
	}

	@Override
	public boolean isProtected(){
		return true;
	}

	@Override
	public void refresh() {
		//TODO implement this method to reparse the configuration
	}
}
