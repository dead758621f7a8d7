package au.com.dorrifen.sparrow.security;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.wsspi.security.auth.callback.WSMappingCallbackHandlerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to access the J2C Authentication credentials.
 * J2C Auth Alias store a username and password. 
 */
public class WebSphereJ2CAccessor {

	private static final Logger logger = LoggerFactory.getLogger(WebSphereJ2CAccessor.class);
	private String authenticationAliasName;
	private boolean raiseExceptionIfMissing=false;
	/**
	 * Set by the first successful lookup and reused after that. A failed lookup leaves it null, so
	 * the next call tries again. Changing the alias later does not replace a cached value.
	 */
	private PasswordCredential cachedPasswordCredential;


	/**
	 * Obtains the configured username stored in the J2C Authentication Credential
	 * @return The configured username, or null
	 */
	public String getUsername(){
		PasswordCredential creds = getPasswordCredential();
		return (creds!=null) ? creds.getUserName() : null;
	}
	
	/**
	 * Obtains the configured password stored in the J2C Authentication Credential
	 * @return The configured password, or null
	 */
	public String getPassword(){
		PasswordCredential creds = getPasswordCredential();
		// Builds a new String from the char array on every call.
		return (creds!=null) ? new String(creds.getPassword()) : null;
	}
	
	/**
	 * Obtains the <code>PasswordCredential</code> which contains the configured username and password 
	 * in the configured J2C Authentication Credential
	 * @return The configured <code>PasswordCredential</code>, or null
	 */
	public PasswordCredential getPasswordCredential() {

		if(cachedPasswordCredential==null){
			// Construct a RunAs Subject
			Map<String,String> maps = new HashMap<String,String>();
			// The alias must be qualified by cell or node name, for example "cellName/aliasName".
			maps.put("com.ibm.mapping.authDataAlias", getJ2cAuthAlias(authenticationAliasName));

			try {
				WSMappingCallbackHandlerFactory factory = WSMappingCallbackHandlerFactory.getInstance();

				CallbackHandler handler = factory.getCallbackHandler(maps, null);
				// Logging in through DefaultPrincipalMapping yields a subject whose private
				// credentials hold the alias's PasswordCredential.
				LoginContext lc = new LoginContext("DefaultPrincipalMapping",handler);
				lc.login();
				Subject runAsSubject = lc.getSubject();
				@SuppressWarnings("rawtypes")
				Set credentialSet = runAsSubject.getPrivateCredentials();
				// Takes the first private credential. An empty set or a wrong type throws and
				// lands in the catch.
				cachedPasswordCredential = (PasswordCredential)credentialSet.iterator().next();
			} catch (Exception e) {
				// Without raiseExceptionIfMissing the error is dropped and null is returned.
				if(raiseExceptionIfMissing){
					throw new RuntimeException("Error retrieving J2C Auth Alias '"  + authenticationAliasName + "'", e);
				}
			} 
		}
	
		return cachedPasswordCredential;
		
	}

	/**
	 * Prefixes the alias with the cell name under Network Deployment, or with the node name when
	 * stand-alone.
	 */
	private static String getJ2cAuthAlias(String j2caaSuffix)
	{
		String qualifiedAliasLocation;
		AdminService adminService = AdminServiceFactory.getAdminService() ;
		
		try {
			// Only probes for a deployment manager. An AdminException is taken to mean
			// stand-alone.
			adminService.getDeploymentManagerAdminClient() ;
			qualifiedAliasLocation= adminService.getCellName() + "/" + j2caaSuffix;
            logger.debug("Environment: Network Deployment");
		} catch (AdminException ae) {
			qualifiedAliasLocation= adminService.getNodeName() + "/" + j2caaSuffix;
            logger.debug("Environment: Stand-alone");
		}

        logger.debug("Retrieving J2C Authentication Credential from '{}' ", qualifiedAliasLocation);
		
		return qualifiedAliasLocation;
	}

	/**
	 * Name of the J2C Authentication alias to retrieve
	 * @param authenticationAliasName
	 */
	public void setAuthenticationAliasName(String authenticationAliasName) {
		this.authenticationAliasName = authenticationAliasName;
	}
	
	/**
	 * Indicates whether an exception is raised if the J2C Authentication Alias does not exist 
	 * @param raiseExceptionIfMissing
	 */
	public void setRaiseExceptionIfMissing(boolean raiseExceptionIfMissing) {
		this.raiseExceptionIfMissing = raiseExceptionIfMissing;
	}
}
