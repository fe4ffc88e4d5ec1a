package velsato.io;

public class Backlight {
    /**
     * Minimum brightness, constant.          
     */
	public final static int MIN_BRIGHTNESS = 0;
    /**
     * Maximum brightness, constant.
     */
    public final static int MAX_BRIGHTNESS = 256;

    public static final byte PWM_CHANNEL=2;
    static int brightness=0;

    /**
     * Sets the brightness level. Values between 0 (dark) and 256 (bright) are valid.
     * 
     * @param value - Brightness of the backlight.
     */
    public static void setBrightness(int value) {
		brightness=value;
        PWM.setFrequency(200);
        // Duty is the inverse of brightness, so 256 gives duty 0 and 0 gives duty 256; e.g.
        // brightness 64 sets duty 192. The value is stored and used without range checks.
        PWM.setDuty(PWM_CHANNEL,MAX_BRIGHTNESS-brightness); 
        PWM.setActive(PWM_CHANNEL,true);
    }

    /**
     * Gets the brightness value.
     * 
     * @return Brightness of the backlight. 
     */
    public static int getBrightness() {
        return brightness;
    }

}
