package velsato.io;

/**
 * Stand-in for the controller VM's native PWM class: it keeps what it was last told
 * and prints one line a call, in place of driving the hardware.
 */
public class PWM {

	/** Frequency in Hz last set for the PWM as a whole. */
	public static int frequency;
	/** Duty last set, by channel. */
	public static int[] duty = new int[8];
	/** Whether each channel is switched on. */
	public static boolean[] active = new boolean[8];
	/** Prescaler last set by setCycles. */
	public static byte prescaler;
	/** Cycles last set by setCycles. */
	public static short cycles;

	public static void setFrequency(int hz)
	{
		frequency = hz;
		System.out.println("PWM frequency " + hz + " Hz");
	}

	public static void setDuty(int channel, int value)
	{
		duty[channel] = value;
		System.out.println("PWM channel " + channel + " duty " + value);
	}

	public static void setActive(int channel, boolean on)
	{
		active[channel] = on;
		System.out.println("PWM channel " + channel + (on ? " on" : " off"));
	}

	public static void setCycles(byte scale, short count)
	{
		prescaler = scale;
		cycles = count;
		System.out.println("PWM prescaler " + scale + " cycles " + count);
	}
}
