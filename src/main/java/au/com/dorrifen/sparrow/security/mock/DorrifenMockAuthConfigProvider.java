/*
 * Supplies a Java authentication SPI provider whose server side hands out one shared mock server
 * configuration, created together with the provider, and whose client side yields null. The
 * constructor only announces itself on standard output and through the inherited info logger. It
 * does not read the properties map or the factory passed in.
 */
package au.com.dorrifen.sparrow.security.mock;

import au.com.dorrifen.sparrow.security.SparrowSecurityLoggingHelper;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.AuthConfigProvider;
import javax.security.auth.message.config.ClientAuthConfig;
import javax.security.auth.message.config.ServerAuthConfig;

/** 
 * Mock AuthConfigProvider implementation for Simple Mock Authentication Module.
 */
public class DorrifenMockAuthConfigProvider extends SparrowSecurityLoggingHelper implements AuthConfigProvider {

	/**
	 * Created once per provider instance, so every getServerAuthConfig call returns this same
	 * object whatever the layer, application context or handler.
	 */
	private DorrifenMockServerAuthConfig dorrifenMockServerAuthConfig = new DorrifenMockServerAuthConfig();
	
	public DorrifenMockAuthConfigProvider(Map<String, String> properties,
			AuthConfigFactory factory) {

		System.out.println("Initiating JASPI Provider " + DorrifenMockAuthConfigProvider.class.getCanonicalName());		
		System.out.println("****** This should be used on Development servers only. It provides no actual security ******");
		
		info(DorrifenMockAuthConfigProvider.class.getCanonicalName() + " Provider Initialised");
		info("****** This should be used on Development servers only. It provides no actual security ******");
	
	}

	@Override
	public ServerAuthConfig getServerAuthConfig(String layer, String appContext,
												CallbackHandler handler) throws AuthException {

		return dorrifenMockServerAuthConfig;
	}

	@Override
	public ClientAuthConfig getClientAuthConfig(String layer, String appContext,
												CallbackHandler handler) throws AuthException {

		// No client-side configuration is offered, so callers receive null for any layer, context
		// or handler.
		return null;
	}

	@Override
	public void refresh() {
		//TODO: implement this method to reinitialize the configuration.
	}

}
