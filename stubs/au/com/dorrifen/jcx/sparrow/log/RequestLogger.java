/*
 * Stand-in for the maker's JCX logging library (au.com.dorrifen.jcx.sparrow.log), which no registry serves.
 */
package au.com.dorrifen.jcx.sparrow.log;

public class RequestLogger {

	public static void logOut(String level, String message) {
		System.out.println("[" + level + "] " + message);
	}

	public static void logOut(String message) {
		System.out.println(message);
	}
}
