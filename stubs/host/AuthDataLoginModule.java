/*
 * Stand-in for the server's DefaultPrincipalMapping login module: it finds the J2C authentication data of
 * the alias in the mapping properties in the properties file named by the system property
 * websphere.authdata, each entry "qualified/alias=user:password".
 */
package host;

import com.ibm.wsspi.security.auth.callback.WSMappingPropertiesCallback;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Login takes the alias from the mapping callback, looks it up in that file and splits the entry
 * at its first colon, so a password may itself hold colons; commit adds the PasswordCredential to
 * the Subject's private credentials. Options and shared state are ignored.
 */
public class AuthDataLoginModule implements LoginModule {

	private Subject subject;
	private CallbackHandler callbackHandler;
	private PasswordCredential passwordCredential;

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
	}

	@Override
	public boolean login() throws LoginException {
		WSMappingPropertiesCallback callback = new WSMappingPropertiesCallback("Mapping properties");
		Properties authData = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("websphere.authdata"))) {
			callbackHandler.handle(new Callback[] { callback });
			authData.load(in);
		} catch (Exception e) {
			throw (LoginException) new LoginException("J2C authentication data not read: " + e).initCause(e);
		}
		String alias = (String) callback.getProperties().get("com.ibm.mapping.authDataAlias");
		String entry = alias == null ? null : authData.getProperty(alias);
		int colon = entry == null ? -1 : entry.indexOf(':');
		if (colon < 0) {
			throw new FailedLoginException("No J2C authentication data for alias " + alias);
		}
		passwordCredential = new PasswordCredential(entry.substring(0, colon), entry.substring(colon + 1).toCharArray());
		return true;
	}

	@Override
	public boolean commit() {
		subject.getPrivateCredentials().add(passwordCredential);
		return true;
	}

	@Override
	public boolean abort() {
		passwordCredential = null;
		return true;
	}

	@Override
	public boolean logout() {
		subject.getPrivateCredentials().remove(passwordCredential);
		return true;
	}
}
