package velsato.system;

/**
 * Stand-in for the controller VM's native Management class: properties are the JVM's
 * system properties (set with -D, or System.setProperty).
 */
public class Management {

	public static String getProperty(String name)
	{
		return System.getProperty(name);
	}
}
