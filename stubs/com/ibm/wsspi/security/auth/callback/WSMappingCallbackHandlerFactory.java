/*
 * Stand-in for WebSphere's admin and mapping API, which no registry serves.
 */
package com.ibm.wsspi.security.auth.callback;

import java.util.Map;

import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.callback.CallbackHandler;

public class WSMappingCallbackHandlerFactory {

	public static WSMappingCallbackHandlerFactory getInstance() {
		return new WSMappingCallbackHandlerFactory();
	}

	@SuppressWarnings("rawtypes")
	public CallbackHandler getCallbackHandler(Map properties, ManagedConnectionFactory managedConnectionFactory) {
		return new WSMappingCallbackHandler(properties, managedConnectionFactory);
	}
}
