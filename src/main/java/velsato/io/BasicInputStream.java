package velsato.io;

import java.io.IOException;

/**
 * A stream that characters (bytes) are read from.
 */
public interface BasicInputStream {

	/**
	 * Reads a character (byte) from the stream.
	 * @return The byte read.
	 */
	public char read() throws IOException;

	/**
	 * Reads a number of bytes from the stream.
	 * @param buffer - Buffer the bytes are stored in.
	 * @param startindex - Index within buffer to start reading.
	 * @param length - Number of bytes to read.
	 * @return The number of bytes read.
	 */
	public int read(byte[] buffer, int startindex, int length) throws IOException;

	/**
	 * Closes the stream.
	 */
	public void close();
}
