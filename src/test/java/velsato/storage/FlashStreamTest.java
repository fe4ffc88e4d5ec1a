/*
 * Checks that FlashStream keeps bytes across sector and bank borders in a flash of two banks of
 * four 256-byte sectors, that a new stream reads what an earlier one wrote, and that closing a
 * stream sends its next read back to the start.
 */
package velsato.storage;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class FlashStreamTest {

	/** 1100 bytes "ABC...Z" repeated: more than bank 0's 1024 bytes. */
	private static final byte[] TEXT = new byte[1100];

	@BeforeClass
	public static void setUp() {
		System.setProperty("flash.format", "4x256x2");
		for (int i = 0; i < TEXT.length; i++) TEXT[i] = (byte) ('A' + i % 26);
	}

	private static void readInPieces(FlashStream stream) throws Exception {
		byte[] back = new byte[TEXT.length];
		// Pieces of 37 bytes straddle the 256-byte sector borders; 1100 is 29 × 37 + 27, so the
		// last read takes 27 bytes.
		for (int i = 0; i < back.length; i += 37) stream.read(back, i, Math.min(37, back.length - i));
		assertArrayEquals(TEXT, back);
	}

	@Test
	public void bytesCrossSectorsAndBanks() throws Exception {
		FlashStream out = new FlashStream();
		assertEquals(256, out.getSectorsize());
		assertEquals(TEXT.length, out.write(TEXT, 0, TEXT.length));
		readInPieces(new FlashStream());
		// writing 300 bytes again keeps the old data behind the end marker in sector 1
		new FlashStream().write(new byte[300], 0, 300);
		byte[] back = new byte[512];
		new FlashStream().read(back, 0, 512);
		// The second write ended at byte 300, so that byte reads as 0xFF while bytes 301 to 511
		// keep the earlier text.
		assertEquals((byte) 0xFF, back[300]);
		assertArrayEquals(Arrays.copyOfRange(TEXT, 301, 512), Arrays.copyOfRange(back, 301, 512));

		out = new FlashStream();
		for (int i = TEXT.length - 1; i >= 0; i--) out.write((char) TEXT[i]);
		FlashStream in = new FlashStream();
		for (int i = TEXT.length - 1; i >= 0; i--) assertEquals((char) TEXT[i], in.read());
	}

	@Test
	public void closedStreamReadsFromTheStart() throws Exception {
		FlashStream stream = new FlashStream();
		stream.write(TEXT, 0, TEXT.length);
		stream.close();
		readInPieces(stream);
		stream.close();
		for (byte b : TEXT) assertEquals((char) b, stream.read());
	}
}
