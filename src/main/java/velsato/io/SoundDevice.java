package velsato.io;

/**
 * A device that plays a tone.
 */
public interface SoundDevice {

	/**
	 * Turns on the sound with a specific frequency in Hz.
	 * @param frequency - The frequency that is played in Hz
	 */
	public void on(int frequency);

	/**
	 * Turns off the sound.
	 */
	public void off();

	/**
	 * Turns on the sound with a specific frequency for a given time.
	 * @param frequency - the frequency that is played in Hz
	 * @param duration - time how long the sound lasts in msec
	 */
	public void on(int frequency, int duration);
}
