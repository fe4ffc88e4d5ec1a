/*
 * Checks that brightness 64 drives PWM channel 2 at 200 Hz with duty 192, which is 256 minus 64.
 */
package velsato.io;

import static org.junit.Assert.*;

import org.junit.Test;

public class BacklightTest {

	@Test
	public void brightnessSetsInverseDutyOnChannel2() {
		Backlight.setBrightness(64);
		assertEquals(200, PWM.frequency);
		assertEquals(192, PWM.duty[2]);
		assertTrue(PWM.active[2]);
		assertEquals(64, Backlight.getBrightness());
	}
}
