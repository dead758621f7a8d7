/*
 * Sets up a private Logback context, separate from the application's default logging, and
 * configures it from a Groovy script read off the classpath. From that context it exposes two
 * loggers: one for security event records and one for general security diagnostics. The static
 * initialiser runs once when the class loads; any failure is printed to standard output instead of
 * being thrown, and the finally block still assigns both loggers. logSecurityEvent joins the
 * request correlation string, user, mechanism and event name into one info-level record.
 */
package au.com.dorrifen.sparrow.security;

import au.com.dorrifen.jcx.sparrow.log.RequestCorrelator;
import au.com.dorrifen.jcx.sparrow.log.RequestLogger;
import au.com.dorrifen.jcx.sparrow.log.ThreadCorrelator;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.gaffer.GafferConfigurator;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.slf4j.Logger;

public abstract class SparrowSecurityLoggingHelper {
	public static enum SecurityEvent{Authenticated,AuthenticationFailed,SubjectCleaned,ContextInitialised};

	private static final Logger securityEventLogger;
	protected static final Logger securityLogger;

	public static final String SPARROW_SECURITY_EVENT_LOGGER_NAME = "sparrow.security.event";
	public static final String SPARROW_SECURITY_GENERAL_LOGGER_NAME = "sparrow.security.debug";
	public static final String SPARROW_SECURITY_CONFIGURATION_FILENAME = "logback-sparrow-security.groovy";

	static {
		// A new LoggerContext rather than the global one, so this configuration leaves the
		// application's own logging setup alone.
		LoggerContext sparrowSecurityLoggerContext = new LoggerContext();
		sparrowSecurityLoggerContext.setName("sparrowSecurityLoggingContext");

		try {
		try {
			RequestLogger.logOut("INFO", "Initialising Sparrow Security Logging" );

			GafferConfigurator c = new GafferConfigurator(sparrowSecurityLoggerContext);
			c.setContext(sparrowSecurityLoggerContext);
			// reset clears the context before the script runs, so only the script's settings
			// apply.
			sparrowSecurityLoggerContext.reset();

			RequestLogger.logOut( "INFO","Sparrow Security logging initialising from classpath");
			StringWriter configurationWriter = new StringWriter();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(
					SparrowSecurityLoggingHelper.class.getResourceAsStream("/" + SPARROW_SECURITY_CONFIGURATION_FILENAME)))) {
				String configLine = r.readLine();
				while (configLine!=null) {
					configurationWriter.append(configLine).append('\n');
					configLine=r.readLine();
				}
			}

			RequestLogger.logOut( "INFO","Sparrow Security Logging Configuration:");
			RequestLogger.logOut("\n*******\n" + configurationWriter.toString() + "\n*******");

			// The script is run from the collected text, so the configuration printed above is
			// exactly what gets applied.
			c.run(configurationWriter.toString());
			RequestLogger.logOut("INFO","Sparrow Security Logging initialised from classpath");

		} catch (IOException e) {
		}

		// Prints Logback's internal status only when configuration produced errors or warnings.
		StatusPrinter.printInCaseOfErrorsOrWarnings(sparrowSecurityLoggerContext);			
		} catch (Throwable t){
			RequestLogger.logOut("ERROR","Severe error initialising Sparrow Security logging" );
			t.printStackTrace(System.out);
		} finally {

			// Placed in finally so both static final loggers are assigned even when configuration
			// fails.
			securityEventLogger=sparrowSecurityLoggerContext.getLogger(SPARROW_SECURITY_EVENT_LOGGER_NAME);
			securityLogger=sparrowSecurityLoggerContext.getLogger(SPARROW_SECURITY_GENERAL_LOGGER_NAME);

			// Gives the thread correlator the general security logger to write through.
			ThreadCorrelator.setLogger(securityLogger);

		}
	}

	protected static void logSecurityEvent(String user, String authenticationType, SecurityEvent eventType) {
		// The user may be null, as in the context-initialised event and in failed validations.
		StringBuilder sb = RequestCorrelator.concatenateComponents(RequestCorrelator.getCorrelationString(),
				user,
				authenticationType,
				eventType.name());

		securityEventLogger.info(sb.toString());
	}

	protected static void debug(String message) {
		securityLogger.debug(message);

	}
	protected static void info(String message) {
		securityLogger.info(message);

	}
}
