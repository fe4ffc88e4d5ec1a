package velsato.io;

/**
 * Extension of the PWM class that sets the period of the pulse width
 * modulation channels.
 */

public class PWMext extends PWM {
	private PWMext(){} //make constructor private


	/**
	 * Sets the period of all power modulation channels. Periods between 1 and 256
	 * are possible.
	 * @param period The period length in cycles
	 * @return Returns the period length that has been set, limited to 1..256.
	 */
	
	public static int setPeriod(int period)
	{
		byte prescaler=3;
		// Each step doubles the prescaler and halves the period until it fits in 256 or the
		// prescaler reaches 7; e.g. 1000 becomes 500, then 250, with prescaler 5.
		while ((period > 256)&&(prescaler < 7))
		{
			prescaler++;
			period>>=1; // divide by 2
		}

		// A period still above 256 at prescaler 7 is clamped, so callers should use the returned
		// value.
		if (period < 1)	period = 1;
		if (period > 256)	period = 256;

		// The hardware gets 256 minus the period, e.g. period 250 is written as 6.
		setCycles(prescaler,(short) (256-period));
		return period;
	}

	
	/**
	 * Not implemented; always throws a RuntimeException.
	 * @param channel Number of the pwm channel.
	 * @param period Period length in cycles.
	 * @return Never returns.
	 */

	public static int setPeriod(byte channel,int period)
			{
			throw new RuntimeException();
			}	


	/**
	 * Not implemented; always throws a RuntimeException.
	 * @param channel Number of the pwm channel.
	 * @param freq Frequency in hertz
	 */
	public static void setFrequency(byte channel,int freq)
	{
			throw new RuntimeException();
	}

}
