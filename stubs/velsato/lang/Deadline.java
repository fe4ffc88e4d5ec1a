package velsato.lang;

/**
 * Stand-in for the controller VM's native Deadline class. On the device a synchronized
 * block on a Deadline lasts for its time; a plain JVM can't do that, so this only takes the value.
 */
public class Deadline {

	public Deadline(int millis)
	{
	}
}
