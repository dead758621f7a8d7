/*
 * Stand-in for the WebSphere server's security runtime: it loads the configured JASPI provider, ServerAuthModule
 * or trust association interceptor, puts each HTTP request on 127.0.0.1 through it as the server does, and runs
 * a small application under the caller's Subject. Start: mvn -q compile exec:java -Dexec.args=stubs/mock.properties
 */
package host;

import au.com.dorrifen.sparrow.security.SparrowSecurityHelper;
import au.com.dorrifen.sparrow.security.WebSphereJ2CAccessor;

import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.websphere.wssecurity.wssapi.token.SAMLToken;
import com.ibm.wsspi.security.tai.TAIResult;
import com.ibm.wsspi.security.tai.TrustAssociationInterceptor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.AuthConfigProvider;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.security.auth.message.module.ServerAuthModule;
import javax.security.auth.message.ServerAuth;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ch.qos.logback.classic.Level;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A request the interceptor claims goes through it. Otherwise a JASPI ServerAuth from the provider
 * or the bare module handles it, with FAILURE giving 403 and other non-success statuses just
 * returning. With neither, a protected path gets 401 and an unprotected one runs with an empty
 * Subject.
 */
public class WebSphereHost extends AbstractHandler {

	private static final String CRED = "com.ibm.wsspi.security.cred.";

	private final Properties plugInProperties = new Properties();
	private final String unprotectedPrefix;
	private final String alias;
	private TrustAssociationInterceptor tai;
	private AuthConfigProvider provider;
	private ServerAuthModule module;

	public WebSphereHost(Properties configuration) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		for (String name : configuration.stringPropertyNames()) {
			if (name.startsWith("dorrifen.")) {
				properties.put(name, configuration.getProperty(name));
			}
		}
		plugInProperties.putAll(properties);
		unprotectedPrefix = configuration.getProperty("unprotected", "/public");
		alias = configuration.getProperty("alias");
		if (configuration.getProperty("tai") != null) {
			tai = (TrustAssociationInterceptor) Class.forName(configuration.getProperty("tai")).newInstance();
			tai.initialize(plugInProperties);
		}
		if (configuration.getProperty("provider") != null) {
			// The provider gets only the dorrifen.* properties and a null AuthConfigFactory.
			provider = (AuthConfigProvider) Class.forName(configuration.getProperty("provider")).getConstructor(Map.class, AuthConfigFactory.class).newInstance(properties, null);
		}
		if (configuration.getProperty("module") != null) {
			module = (ServerAuthModule) Class.forName(configuration.getProperty("module")).newInstance();
			module.initialize(null, null, null, properties);
		}
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
		baseRequest.setHandled(true);
		try {
			boolean isProtected = !request.getRequestURI().startsWith(unprotectedPrefix);
			Subject subject = null;
			ServerAuth serverAuth = null;
			MessageInfo messageInfo = null;
			if (tai != null && tai.isTargetInterceptor(request)) {
				TAIResult result = tai.negotiateValidateandEstablishTrust(request, response);
				if (result.getStatus() != HttpServletResponse.SC_OK) {
					response.setStatus(result.getStatus());
					return;
				}
				subject = result.getSubject();
			} else if (provider != null || module != null) {
				messageInfo = new HostMessageInfo(request, response, isProtected);
				if (provider != null) {
					ServerAuthConfig config = provider.getServerAuthConfig("HttpServlet", "default_host /", null);
					serverAuth = config.getAuthContext(config.getAuthContextID(messageInfo), null, null);
				} else {
					serverAuth = module;
				}
				subject = new Subject();
				AuthStatus status = serverAuth.validateRequest(messageInfo, subject, null);
				if (status == AuthStatus.FAILURE) {
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				}
				if (status != AuthStatus.SUCCESS) {
					return;
				}
			} else if (isProtected) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			} else {
				subject = new Subject();
			}
			Hashtable<?, ?> details = credentialDetails(subject);
			if (details != null) {
				subject.getPublicCredentials().add(wsCredential(details));
			}
			// The application runs under the Subject so that the plug-in's helpers can read the
			// caller from the current access control context.
			Subject.doAs(subject, (PrivilegedExceptionAction<Void>) () -> {
				application(details, response);
				return null;
			});
			if (serverAuth != null) {
				// secureResponse runs only after the application has written the response, and
				// with a null service Subject.
				serverAuth.secureResponse(messageInfo, null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Hashtable<?, ?> credentialDetails(Subject subject) {
		// getPrivateCredentials(Class) returns a new set, so addAll leaves the Subject unchanged;
		// with several Hashtables an arbitrary one is picked.
		Set<Hashtable> details = subject.getPrivateCredentials(Hashtable.class);
		details.addAll(subject.getPublicCredentials(Hashtable.class));
		return details.isEmpty() ? null : details.iterator().next();
	}

	/**
	 * The server's credential for the Hashtable that the plug-in put into the Subject
	 */
	private static WSCredential wsCredential(Hashtable<?, ?> details) {
		Object groups = details.get(CRED + "groups");
		return (WSCredential) Proxy.newProxyInstance(WSCredential.class.getClassLoader(), new Class<?>[] { WSCredential.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getSecurityName":
				return details.get(CRED + "securityName");
			case "getGroupIds":
				return groups == null ? new ArrayList<String>() : groups;
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "WSCredential " + details;
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	/**
	 * The application: tells the caller what the plug-in's helpers give it
	 */
	private void application(Hashtable<?, ?> details, HttpServletResponse response) throws Exception {
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		out.println("user: " + (details == null ? "none" : details.get(CRED + "securityName")));
		out.println("groups: " + SparrowSecurityHelper.getGroups());
		SAMLToken samlToken = SparrowSecurityHelper.getSAMLToken();
		out.println("nameID: " + (samlToken == null ? "none" : samlToken.getSAMLNameID().getValue()));
		if (alias != null) {
			WebSphereJ2CAccessor accessor = new WebSphereJ2CAccessor();
			accessor.setAuthenticationAliasName(alias);
			out.println("j2c user: " + accessor.getUsername());
		}
	}

	private static class HostMessageInfo implements MessageInfo {
		private Object request;
		private Object response;
		private final Map<Object, Object> map = new HashMap<Object, Object>();

		HostMessageInfo(Object request, Object response, boolean isProtected) {
			this.request = request;
			this.response = response;
			map.put("javax.security.auth.message.MessagePolicy.isMandatory", String.valueOf(isProtected));
		}

		public Map getMap() {
			return map;
		}

		public Object getRequestMessage() {
			return request;
		}

		public Object getResponseMessage() {
			return response;
		}

		public void setRequestMessage(Object request) {
			this.request = request;
		}

		public void setResponseMessage(Object response) {
			this.response = response;
		}
	}

	public static void main(String[] args) throws Exception {
		Properties configuration = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			configuration.load(in);
		}
		// Copied into system properties so that websphere.keystore.dir and websphere.authdata can
		// come from the same file.
		System.getProperties().putAll(configuration);
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
		Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(configuration.getProperty("port", "8080"))));
		server.setHandler(new WebSphereHost(configuration));
		server.start();
		server.join();
	}
}
