/*
 * Holds a single SAML server auth context, built from the given token helper, and returns it for
 * every context ID, subject and property map. The context ID is fixed, and the app context and
 * message layer are reported as null.
 */
package au.com.dorrifen.sparrow.security;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.security.auth.message.config.ServerAuthContext;

public class DorrifenSAMLServerAuthConfig implements ServerAuthConfig {

	private DorrifenSAMLServerAuthContext dorrifenSAMLServerAuthContext;

	/**
	 * Package-private, so only code in this package, such as the provider, can create it.
	 */
	DorrifenSAMLServerAuthConfig(DorrifenSAMLTokenHelper dorrifenSAMLTokenHelper) {
		dorrifenSAMLServerAuthContext=new DorrifenSAMLServerAuthContext(dorrifenSAMLTokenHelper);
	}
	
	public String getAuthContextID(MessageInfo messageInfo) throws IllegalArgumentException
	{
		// Returns the same ID for every message, so getAuthContext needs no per-ID lookup.
		return "http";
	}

	@SuppressWarnings("rawtypes")
	public ServerAuthContext getAuthContext(String authContextID, Subject serviceSubject, Map properties) throws AuthException
	{
		return dorrifenSAMLServerAuthContext;
	}

	public String getAppContext()
	{
		return null;
	}

	public String getMessageLayer()
	{
		return null;
	}

	/**
	 * Indicates that this is a protected ServerAuthConfig
	 */
	public boolean isProtected()
	{
		return true;
	}

	public void refresh()
	{
	}

}
