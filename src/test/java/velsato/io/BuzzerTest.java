/*
 * Checks that the buzzer plays on PWM channel 3 with duty 128 when buzzer.enable is "true", ends a
 * timed tone with the channel off, and touches nothing otherwise.
 */
package velsato.io;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BuzzerTest {

	/**
	 * PWM state is static and shared by every test, so it is zeroed before each case.
	 */
	@Before
	public void quiet() {
		PWM.frequency = 0;
		PWM.duty[3] = 0;
		PWM.active[3] = false;
	}

	@After
	public void unset() {
		// Cleared so the disabled case sees no property.
		System.clearProperty("buzzer.enable");
	}

	@Test
	public void toneOnAndOff() {
		System.setProperty("buzzer.enable", "true");
		Buzzer buzzer = new Buzzer();
		buzzer.on(440);
		assertEquals(440, PWM.frequency);
		assertEquals(128, PWM.duty[3]);
		assertTrue(PWM.active[3]);
		buzzer.off();
		assertFalse(PWM.active[3]);
	}

	@Test
	public void timedToneEndsWithChannelOff() {
		System.setProperty("buzzer.enable", "true");
		new Buzzer().on(880, 100);
		assertEquals(880, PWM.frequency);
		assertEquals(128, PWM.duty[3]);
		assertFalse(PWM.active[3]);
	}

	@Test
	public void disabledBuzzerLeavesPwmAlone() {
		Buzzer buzzer = new Buzzer();
		buzzer.on(440);
		buzzer.on(880, 100);
		assertEquals(0, PWM.frequency);
		assertEquals(0, PWM.duty[3]);
		assertFalse(PWM.active[3]);
	}
}
