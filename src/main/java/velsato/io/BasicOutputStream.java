package velsato.io;

import java.io.IOException;

/**
 * A stream that characters (bytes) are written to.
 */
public interface BasicOutputStream {

	/**
	 * Writes a single character (byte) to the stream.
	 * @param data - Byte to be written.
	 */
	public void write(char data) throws IOException;

	/**
	 * Writes a number of characters (bytes) to the stream.
	 * @param buffer - Buffer the characters are read from.
	 * @param startindex - Index within buffer to start writing.
	 * @param length - Number of characters to write.
	 * @return The number of characters written.
	 */
	public int write(byte[] buffer, int startindex, int length) throws IOException;

	/**
	 * Closes the stream.
	 */
	public void close();
}
