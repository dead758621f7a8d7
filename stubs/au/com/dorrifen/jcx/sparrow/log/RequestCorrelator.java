/*
 * Stand-in for the maker's JCX logging library (au.com.dorrifen.jcx.sparrow.log), which no registry serves.
 */
package au.com.dorrifen.jcx.sparrow.log;

import java.util.UUID;

public class RequestCorrelator {

	public static final String SEPARATOR = "|";

	private static final ThreadLocal<String> correlation = new ThreadLocal<String>() {
		@Override
		protected String initialValue() {
			return UUID.randomUUID().toString();
		}
	};

	/**
	 * @return the current thread's correlation id, made on first use
	 */
	public static String getCorrelationString() {
		return correlation.get();
	}

	/**
	 * Joins the components with SEPARATOR, a null as empty
	 */
	public static StringBuilder concatenateComponents(String... components) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < components.length; i++) {
			if (i > 0) {
				sb.append(SEPARATOR);
			}
			if (components[i] != null) {
				sb.append(components[i]);
			}
		}
		return sb;
	}
}
