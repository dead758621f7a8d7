/*
 * Builds the SAML token helper from the provider properties and wraps it in one server auth
 * config, created once in the constructor. Every getServerAuthConfig call returns that same
 * instance whatever the layer, app context or handler, so all requests share one config, context
 * and helper. No client-side config is offered, and refresh does nothing.
 */
package au.com.dorrifen.sparrow.security;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.AuthConfigProvider;
import javax.security.auth.message.config.ClientAuthConfig;
import javax.security.auth.message.config.ServerAuthConfig;

public class DorrifenSAMLAuthConfigProvider implements AuthConfigProvider {

	private DorrifenSAMLServerAuthConfig dorrifenSAMLServerAuthConfig;

	/**
	 * The factory argument is not used; only the properties reach the token helper.
	 */
	public DorrifenSAMLAuthConfigProvider(Map<String, String> properties, AuthConfigFactory authConfigFactory) {
		DorrifenSAMLTokenHelper dorrifenSAMLTokenHelper = new DorrifenSAMLTokenHelper(properties);
		
		dorrifenSAMLServerAuthConfig = new DorrifenSAMLServerAuthConfig(dorrifenSAMLTokenHelper);
		
		// Written to standard output as well as to the security logger, with the helper's toString
		// appended.
		System.out.println("Initiating JASPI Provider " + DorrifenSAMLAuthConfigProvider.class.getCanonicalName() + " " + dorrifenSAMLTokenHelper);
		SparrowSecurityLoggingHelper.info(DorrifenSAMLAuthConfigProvider.class.getCanonicalName() + " Provider Initialised");
	}
	
	@SuppressWarnings("rawtypes")
	public ServerAuthConfig getServerAuthConfig(String layer, String appContext, CallbackHandler handler) throws AuthException {
		return dorrifenSAMLServerAuthConfig;
	}

	@SuppressWarnings("rawtypes")
	public ClientAuthConfig getClientAuthConfig(String layer, String appContext, CallbackHandler handler) throws AuthException {
		// Null tells the caller that no client-side authentication is provided.
		return null;
	}

	public void refresh() {
	}

}
