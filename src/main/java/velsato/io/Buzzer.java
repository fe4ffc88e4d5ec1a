package velsato.io;

import velsato.lang.Deadline;
import velsato.system.Management;

/**
 * The Buzzer class enables sound on the buzzer. 
 */
public class Buzzer implements SoundDevice {
	
	public static final byte BUZZERCHANNEL=3;
	private int channel;

/**
 * Initializes a sound device. If the buzzer is not enabled by the system property "buzzer.enable", the buzzer can't be used.
 * @param useChannel - PWM channel the buzzer is connected to.
 */
	public Buzzer(int useChannel)
	{
			// The buzzer works only when the property equals exactly "true"; any other value or no
			// value sets channel -1, and every method then returns at once.
			if ("true".equals(Management.getProperty("buzzer.enable")))
				channel=useChannel;
			else
				channel=-1; //enable bypass
	}

/**
 * Initializes a sound device. If the buzzer is not enabled by the system property "buzzer.enable", the buzzer can't be used.
 * Default channel for buzzer is 3.
 */
	public Buzzer()
	{
			this(BUZZERCHANNEL);
	}	
	
/**
 * Turns on the buzzer with a specific frequency in Hz.
 * @param frequency - The frequency that is played in Hz
 */

	public void on(int frequency) 
	{
			if (channel==-1) return;
			// The frequency call takes no channel argument, so it applies to the PWM as a whole;
			// Backlight.setBrightness sets 200 Hz through the same call.
			PWM.setFrequency(frequency); //set frequency  
			PWM.setDuty(channel,128); //set duty cycle to approx. 50% (use max 128 to keep the duty cycle symetrical !)
			PWM.setActive(channel,true); //and activate buzzer
	}

/**
 * Turns off the buzzer using the pwm device.
 */

	public void off() 
	{
			if (channel==-1) return;
			PWM.setActive(channel,false);
	}

/**
 * Turns on the buzzer with a specific frequency for a given time. 
 * @param frequency - the frequency that is played in Hz
 * @param duration - time how long the buzzer should make sound in msec
 */

	public synchronized void on(int frequency, int duration)
	{
			if (channel==-1) return;
			PWM.setFrequency(frequency); //set frequency 
			PWM.setDuty(channel,128); //set duty cycle to approx. 50% (use max 128 to keep the duty cycle symetrical !)
			Deadline timeout=new Deadline(duration); //block lasts for the given duration
			// The tone sounds only while this block holds the Deadline's monitor, which lasts for
			// the given duration; the channel is switched off right after.
			synchronized(timeout) 
				{
				PWM.setActive(channel,true); //and activate buzzer
				}
			PWM.setActive(channel,false);
	}

}
