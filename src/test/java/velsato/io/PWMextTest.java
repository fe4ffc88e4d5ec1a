/*
 * Checks how PWMext.setPeriod maps a period onto the PWM prescaler and cycle count, and that the
 * per-channel forms throw.
 */
package velsato.io;

import static org.junit.Assert.*;

import org.junit.Test;

public class PWMextTest {

	@Test
	public void periodScalesIntoPrescalerAndCycles() {
		assertEquals(250, PWMext.setPeriod(1000));
		assertEquals(5, PWM.prescaler);
		assertEquals(6, PWM.cycles);
	}

	@Test
	public void periodIsClampedTo1To256() {
		// 0 and 100000 lie outside 1 to 256, so the returned periods come back clamped to 1 and
		// 256.
		assertEquals(1, PWMext.setPeriod(0));
		assertEquals(3, PWM.prescaler);
		assertEquals(255, PWM.cycles);
		assertEquals(256, PWMext.setPeriod(100000));
		assertEquals(7, PWM.prescaler);
		assertEquals(0, PWM.cycles);
	}

	@Test
	public void channelFormsThrow() {
		assertThrows(RuntimeException.class, () -> PWMext.setPeriod((byte) 1, 100));
		assertThrows(RuntimeException.class, () -> PWMext.setFrequency((byte) 1, 100));
	}
}
