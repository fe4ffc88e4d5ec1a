/*
 * Checks the tagged file store on banks of four 256-byte sectors: creating, writing and reading
 * files, finding them by tag or in order, rewriting, deleting and cleanup, and that a new FlashTlv
 * on the same bank sees the same files. Expected handles start at 6 and step by each file's data
 * length plus 2.
 */
package velsato.storage;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class FlashTlvTest {

	private FlashTlv tlv;

	@Before
	public void setUp() throws Exception {
		System.setProperty("flash.format", "4x256x2");
		tlv = new FlashTlv(0);
		tlv.format(1000);
	}

	private void add(int tag, byte[] data) throws Exception {
		tlv.create((byte) tag);
		assertTrue(tlv.write(data));
	}

	private String contents(TlvFile file) throws Exception {
		assertTrue(tlv.open(file));
		return new String(tlv.read());
	}

	/** Adds files of the given length, filled with 0xAA, with tags 0, 1, 2, 0, 1, 2, ... */
	private void addCycle(int files, int length) throws Exception {
		byte[] data = new byte[length];
		Arrays.fill(data, (byte) 0xAA);
		for (int i = 0; i < files; i++) add(i % 3, data);
	}

	@Test
	public void createWriteRead() throws Exception {
		assertTrue(tlv.isFormated());
		add(1, "abc".getBytes());
		assertEquals("abc", new String(tlv.read()));
		// A 256-byte write, a whole sector here, is expected to be refused with IOException.
		assertThrows(IOException.class, () -> tlv.write(new byte[256]));
		add(2, "de".getBytes());
		assertEquals("abc", contents(tlv.findNext(null, (byte) 1)));
		assertEquals("de", contents(tlv.findNext(null, (byte) 2)));
	}

	@Test
	public void newFlashTlvFindsTheFiles() throws Exception {
		add(1, "abc".getBytes());
		add(2, "de".getBytes());
		tlv = new FlashTlv(0);
		assertTrue(tlv.isFormated());
		TlvFile file = tlv.findNext(null, (byte) 2);
		// 11 is 6 + 3 + 2, the slot behind the three-byte file; the next file lands at 11 + 2 + 2
		// = 15.
		assertEquals(11, file.handle);
		assertEquals("de", contents(file));
		add(3, "f".getBytes());
		assertEquals(15, tlv.findNext(file).handle);
	}

	@Test
	public void findByTagAndAny() throws Exception {
		add(1, "a".getBytes());
		add(2, "b".getBytes());
		add(1, "c".getBytes());
		TlvFile file = tlv.findNext(null, (byte) 1);
		assertEquals("a", contents(file));
		file = tlv.findNext(file, (byte) 1);
		assertEquals("c", contents(file));
		assertNull(tlv.findNext(file, (byte) 1));
		// findNext without a tag steps over any file, so two steps from the start reach the tag 2
		// file.
		file = tlv.findNext(tlv.findNext(null));
		assertEquals("b", contents(file));
	}

	@Test
	public void rewriteDeleteCleanup() throws Exception {
		tlv.format(-1);
		add(1, "abc".getBytes());
		add(2, "de".getBytes());
		TlvFile first = tlv.findNext(null, (byte) 1);
		tlv.open(first);
		tlv.write("xyz".getBytes());
		tlv.open(tlv.findNext(null, (byte) 2));
		tlv.delete();
		tlv.cleanup();
		// After cleanup only the rewritten tag 1 data remains, moved to the first handle, 6.
		TlvFile file = tlv.findNext(null);
		assertEquals(6, file.handle);
		assertEquals("xyz", contents(file));
		assertNull(tlv.findNext(file));
	}

	@Test
	public void rewriteLeavesTheNewBlockOpen() throws Exception {
		add(1, "abc".getBytes());
		tlv.write("xyz".getBytes());
		assertEquals("xyz", new String(tlv.read()));
		tlv.write("pqr".getBytes());
		TlvFile file = tlv.findNext(null, (byte) 1);
		assertEquals("pqr", contents(file));
		// Only one tag 1 file is found, so each write replaces the open file's earlier contents.
		assertNull(tlv.findNext(file, (byte) 1));
	}

	@Test
	public void writeInLastSectorGoesBehindCleanedData() throws Exception {
		addCycle(12, 64);
		tlv.open(tlv.findNext(null, (byte) 0));
		tlv.delete();
		tlv.open(tlv.findNext(null, (byte) 1));
		tlv.delete();
		byte[] data = new byte[64];
		data[0] = 42;
		add(7, data);
		assertArrayEquals(data, tlv.read());
		TlvFile file = tlv.findNext(null, (byte) 7);
		// 666 is 6 + 10 × 66, the slot behind ten 64-byte files, so the expected handle leaves no
		// room for the two deleted ones.
		assertEquals(666, file.handle);
	}

	@Test
	public void searchLoadsTheSectorItStepsInto() throws Exception {
		addCycle(6, 64);
		tlv.open(tlv.findNext(tlv.findNext(null, (byte) 0), (byte) 0));
		tlv.delete();
		TlvFile file = tlv.findNext(null, (byte) 1);
		assertEquals(72, file.handle);
		// The second tag 1 file, at 270, lies in sector 1, so the search must leave sector 0 to
		// find it; the deleted file at 204 is skipped in the walk below.
		assertEquals(270, tlv.findNext(file, (byte) 1).handle);
		int[] handles = {6, 72, 138, 270, 336};
		file = null;
		for (int handle : handles) assertEquals(handle, (file = tlv.findNext(file)).handle);
		assertNull(tlv.findNext(file));
	}

	@Test
	public void searchFromTagAtLastByteOfSector() throws Exception {
		// bank 1 is used by no other test here, so byte 511 behind its data is erased
		tlv = new FlashTlv(1);
		tlv.format(1000);
		add(1, new byte[247]);
		add(2, new byte[10]);
		add(3, new byte[10]);
		TlvFile file = tlv.findNext(null);
		// 6 + 247 + 2 = 255, so this file starts at the last byte of sector 0; the file after it
		// starts at 255 + 10 + 2 = 267.
		assertEquals(255, (file = tlv.findNext(file)).handle);
		assertEquals(267, tlv.findNext(file, (byte) 3).handle);
		assertEquals(267, tlv.findNext(file).handle);
	}
}
