package velsato.io;

import java.io.IOException;

/**
 * Stand-in for the controller VM's native Flash class: the banks are byte arrays in memory,
 * shared by every Flash object of the process and erased to 0xFF. The geometry comes from the
 * property "flash.format", as sectors per bank x sector size x banks (e.g. 4x256x2).
 */
public class Flash {

	private static String format;
	private static byte[][] banks;
	private static int sectors, sectorsize;
	private final byte[] memory;

	public Flash(int bank) throws IOException
	{
		String f = velsato.system.Management.getProperty("flash.format");
		if (f == null) throw new IOException("flash.format is not set");
		if (!f.equals(format)) {
			String[] part = f.split("x");
			sectors = Integer.parseInt(part[0]);
			sectorsize = Integer.parseInt(part[1]);
			banks = new byte[Integer.parseInt(part[2])][sectors * sectorsize];
			for (byte[] b : banks) java.util.Arrays.fill(b, (byte) 0xFF);
			format = f;
		}
		if (bank < 0 || bank >= banks.length) throw new IOException("no flash bank " + bank);
		memory = banks[bank];
	}

	public int getUsableSectors()
	{
		return sectors;
	}

	/** Copies length bytes from the start of the sector to buf[offset..]. */
	public void read(byte[] buf, int offset, int length, int sector) throws IOException
	{
		System.arraycopy(memory, start(sector), buf, offset, length);
	}

	/** Copies length bytes from buf[offset..] to the start of the sector. */
	public void write(byte[] buf, int offset, int length, int sector) throws IOException
	{
		System.arraycopy(buf, offset, memory, start(sector), length);
	}

	private static int start(int sector) throws IOException
	{
		if (sector < 0 || sector >= sectors) throw new IOException("no flash sector " + sector);
		return sector * sectorsize;
	}
}
