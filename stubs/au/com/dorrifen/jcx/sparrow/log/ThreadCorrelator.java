/*
 * Stand-in for the maker's JCX logging library (au.com.dorrifen.jcx.sparrow.log), which no registry serves.
 */
package au.com.dorrifen.jcx.sparrow.log;

import org.slf4j.Logger;

public class ThreadCorrelator {

	private static Logger logger;

	public static void setLogger(Logger logger) {
		ThreadCorrelator.logger = logger;
	}
}
