/*
 * Pins the fixed answers of the two server auth modules. Initialized with all-null arguments and
 * called with a null MessageInfo, the SAML module answers SUCCESS and the mock module answers
 * SEND_SUCCESS to both validateRequest and secureResponse.
 */
package au.com.dorrifen.sparrow.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import au.com.dorrifen.sparrow.security.mock.DorrifenMockServerAuthModule;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.module.ServerAuthModule;

import org.junit.jupiter.api.Test;

class ServerAuthModulesTest {

	@Test
	void modulesAnswerAsWritten() throws Exception {
		ServerAuthModule samlModule = new DorrifenSAMLServerAuthModule();
		samlModule.initialize(null, null, null, null);
		assertEquals(AuthStatus.SUCCESS, samlModule.validateRequest(null, new Subject(), null));
		assertEquals(AuthStatus.SUCCESS, samlModule.secureResponse(null, null));

		ServerAuthModule mockModule = new DorrifenMockServerAuthModule();
		mockModule.initialize(null, null, null, null);
		assertEquals(AuthStatus.SEND_SUCCESS, mockModule.validateRequest(null, new Subject(), null));
		assertEquals(AuthStatus.SEND_SUCCESS, mockModule.secureResponse(null, null));
	}
}
