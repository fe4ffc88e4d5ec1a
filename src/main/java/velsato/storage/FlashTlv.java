package velsato.storage;

import java.io.IOException;

import velsato.io.Flash;
import velsato.system.Management;

/**
 * The FlashTlv enables TLV (Tag-Length-Value, see also http://en.wikipedia.org/wiki/Type-length-value)
 * access to the flash memory. The reserved sector of flash memory can be accessed as a series of tag-length-value
 * objects, which makes it easy to store text or information in complex datastructures.
 * In general, it should be seen as an uncached, more file system like implementation
 * of the Flashstream class. */
public class FlashTlv {
	
	/**  ALL file tags should be specified for controlling file access operations. */
	public static final int ALL = -1;
	private static final byte EOD = (byte) 0xFF;
	private static final int CLEARED = 0x80;
	/**
	 * A tag counts as active when (tag | ACTIVE) == ACTIVE, which holds only for 0x00 to 0x7F;
	 * deleted tags (bit 7 set) and EOD both fail this test.
	 */
	private static final int ACTIVE = 0x7F;
	/**
	 * Offset of the EOD byte, which is where the next block is appended; it is 6 in an empty area.
	 */
	private int endpos = 0;
	private TlvFile currFile;
	
	private boolean formated;
	private int maxsize;
	private boolean inited;
	private int sectorsize;
	private int sectorcount;
	private int bank;

/**
 * Initializes the FlashTlv module on a specific bank.
 * 
 * @param flashBank - Bank (= number of flash chip used for this stream) where the Tlv file is stored
 */
public FlashTlv(int flashBank)throws IOException {
	
	// get sector size
	bank = flashBank;
	Flash flash = new Flash(flashBank);
	String flashformat = Management.getProperty("flash.format");
	int x1 = flashformat.indexOf("x", 0);

	if (x1 > 0) {
		x1++;
		int x2 = flashformat.indexOf("x", x1);
		sectorsize = Integer.parseInt(flashformat.substring(x1, x2));
	} else sectorsize = Integer.parseInt(flashformat);
	sectorcount = flash.getUsableSectors();
	

	// read first sector and check, if it contains data
	byte[] data = new byte[sectorsize];
	flash.read(data, 0,  sectorsize, 0);
	if (data[0] == 0x4A && data[1] == 0x43 && data[2] == 0x54 && data[3] == 0x44) { //"JCTD"
		// next two bytes defines the size available for storage
		maxsize = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
		// find end byte (0xFF)
		int startpos = 6;
		endpos = startpos;
		
		int sector = 0;
		// Walks the block chain from offset 6: each block is tag, length, then length bytes, so a
		// block at 6 with length 3 puts the next tag at 11.
		while (data[endpos % sectorsize] != EOD) {
			// The length byte may lie in the following sector, so that sector is loaded before it
			// is read.
			if ((endpos + 1) / sectorsize > sector)	{
				sector = (endpos + 1) / sectorsize; 
				// A chain reaching past the usable sectors leaves the area unformatted, but the
				// object is still usable for format().
				if (sector > sectorcount -1)
					{
						//Tlv-File may be corrupt ! Fix manually !
						formated = false;
						inited=true;
						return;
					}
				flash.read(data, 0, sectorsize, sector);
				}

			
			endpos += (data[(endpos + 1) % sectorsize]&0xFF) + 2; // skip tag, length byte and value
			if (endpos / sectorsize > sector) {
				sector = endpos / sectorsize;
				if (sector > sectorcount -1) 
					{
						//Tlv-File may be corrupt ! Fix manually !
						inited=true;
						return;
					}
				flash.read(data, 0, sectorsize, sector);
				}
			
		}
		if (endpos > maxsize - 1) formated = false;
        else formated=true;
		
	} else formated = false;
	inited = true;
}

public boolean isFormated() throws IOException{
	if (!inited) throw new IOException();
	return formated;

}
/**
 * Formats the reserved sector (see Management Tlv.create() ) for
 * Tlv-access. In theory, the stream encoding is independent of the used Java
 * implementation and may be read with a flash tool or other formats. The stream
 * data format definition looks as follows:</br></br>
 * 
 * Offset 0-3: "JCTD" (file descriptor string, same for all Java Control
 * implementations; might be used to distinguish data streams from programs) </br>
 * Offset 4-5: 16 bit size value (defines the byte size of the flash available
 * for data streams, 0 - 65535) </br>
 * Offset 6..: Series of data blocks Offset 0: 8 bit tag value (bit 7 set marks
 * a cleared block) Offset 1: 8 bit size value (0-255) Offset 2: 8 bit
 * data value ...</br>
 * ... (End of this data block (=offset 2 + size), next data block)</br>
 * ... (FF identifies end of datastream)
 * 
 * @param size - The maximum number of bytes the Tlv file is allowed to use. Maximum size is 65535. If size is set to -1, the size is not limited.
 */
public void format(int size) throws IOException {
	if (!inited) throw new IOException();
	
	maxsize = size;
	// Only the seven header bytes of sector 0 are replaced and the rest of the sector is kept.
	// Byte 6 is EOD, which leaves the area empty; maxsize keeps the full value in memory, but only
	// its low 16 bits are written, and -1 is written as 0xFF 0xFF.
	byte[] header = {0x4A, 0x43, 0x54, 0x44, // "JCTD"
			(byte) ((maxsize & 0xFF00) >> 8), (byte) (maxsize & 0xFF),
			EOD }; // size value and end marker
	Flash flash = new Flash(bank);
	byte[] data=new byte[sectorsize];
	flash.read(data,0,sectorsize,0); //only write parameter data header to store initial values 
	for (int c = 0; c < header.length; c++)	{
		data[c] = header[c];
	}
	flash.write(data, 0, sectorsize, 0); //write sector back to flash memory
	endpos = 6;
	currFile = null;
	formated = true;
}


 /**
  * Creates a new TLV file with the given tag at the end of the TLV data and
  * makes it the current file. The contents are stored by a following write
  * operation.
  * @param tag - Tag of the new file.
  */
public void create(byte tag) throws IOException{
	if (!inited) throw new IOException();
	
	// Only a handle at endpos is created here; nothing reaches flash until write().
	if (maxsize != -1 && endpos > maxsize - 1) throw new IOException();
		currFile = new TlvFile(tag, endpos);
	
}

 /**
  * Opens a TLV file. If the TLV file is still opened, this file is closed
  * before execution of this operation.
  * @param file - The handle to the TLV object you want to read or write data from. This handle gets invalid, as soon as an erase- or cleanup operation is executed.
  */
public boolean  open(TlvFile file) throws IOException {
	if (!inited) throw new IOException();
	if (file == null || file.handle == -1) return false;
	// Any handle up to endpos is accepted without checking the tag there; a handle equal to endpos
	// is a freshly created file.
	if (file.handle <= endpos) {
					currFile = file;
					return true;
					}
	return false;
}

/**
 * Closes access to the TLV file currently in use. This operation is not
 * necessary, since all data will always be stored in flash memory. It should
 * always be used after writing to flash memory, since this allows the cleanup()
 * method to work correctly.
 */
public void close() throws IOException {
	if (!inited) throw new IOException();
	if (currFile == null) return;
	
	currFile = null;
}

 /**
  * Finds the next file with the given tag and returns the handle on success, or null if no file could be found.
  * @param file - The file to search from onwards (The handle of this file is not returned when found!). If set to null, the search starts at the beginning of the TLV sector.
  * @param tag - The tag that shall be found.
  * @return The handle on success, or null.
  */
public TlvFile  findNext(TlvFile file, byte tag) throws IOException
{
	if (!inited||!formated) throw new IOException();
	int start = file == null ? 6 : file.handle;
	int sector = file == null ? 0 : file.handle / sectorsize;

	if (maxsize != -1 && start > maxsize-1)	throw new IOException();

	byte[] data = new byte[sectorsize];
	Flash flash = new Flash(bank);
	flash.read(data, 0,  sectorsize, sector); //read the current sector
	if (data==null) return null;
	byte thistag;

	thistag = data[start % sectorsize];

	if (thistag == EOD) return null; //end of data reached
	// With a null file, the first block itself may match; otherwise the given block is always
	// skipped first. A deleted block matches only if the tag is passed with bit 7 set.
	if (file == null) if (thistag==tag) return (new TlvFile(thistag, start)); 
	if ((start+1) / sectorsize > sector) {sector = (start+1) / sectorsize;
										  flash.read(data, 0, sectorsize, sector);
										 }
	//move over current file
	start += (data[(start + 1) % sectorsize]&0xFF) + 2;
	if (maxsize != -1 && start > maxsize-1)	throw new IOException();
	//search through file structure
	do  {
	if (start / sectorsize > sector) {
				sector = start / sectorsize;
				flash.read(data, 0, sectorsize, sector);
				if (data==null) return null;
	}
	if (data[start % sectorsize] == EOD) return null; //end of data reached
	thistag = data[start % sectorsize];
	if (thistag==tag) return (new TlvFile(thistag, start));

	if ((start+1) / sectorsize > sector) {sector = (start+1) / sectorsize;
										  flash.read(data, 0, sectorsize, sector);
										  if (data==null) return null;
										 }
	
	//move over current file
	start += (data[(start + 1) % sectorsize]&0xFF) + 2;
	} while (maxsize == -1 || start <= (maxsize-1));
	// Running past maxsize without meeting EOD throws here, whereas findNext(file) returns null in
	// the same case.
	throw new IOException();
}

 /**
  * Finds the next active (not deleted) file and returns the handle on success, or null if no file could be found.
  * @param file - The file to search from onwards (The handle of this file is not returned when found!). If set to null, the search starts at the beginning of the TLV sector.
  * @return The TlvFile object containing the next valid file within the TLV file. 
  */

public TlvFile  findNext(TlvFile file) throws IOException
{
	if (!inited||!formated) throw new IOException();
	int sector;
	int start = (file != null && file.handle != -1) ? file.handle : 6;
	sector = (file != null && file.handle != -1) ? file.handle / sectorsize : 0;

	if (maxsize != -1 && start > maxsize-1) return null;

	byte[] data = new byte[sectorsize];
	Flash flash = new Flash(bank);
	flash.read(data, 0,  sectorsize, sector); //read the current sector
	if (data==null) return null;
	byte thistag;

	thistag = data[start % sectorsize];

	if (thistag == EOD) return null; //end of data reached
	if (file == null) if ((thistag|ACTIVE)==ACTIVE) return (new TlvFile(thistag, start)); 
	if ((start+1) / sectorsize > sector) {sector = (start+1) / sectorsize;
										  flash.read(data, 0, sectorsize, sector);
										 }
	//move over current file
	start += (data[(start + 1) % sectorsize]&0xFF) + 2;
	if (maxsize != -1 && start > maxsize-1)	return null;
	//search through file structure
	do  {
	if (start / sectorsize > sector) {
				sector = start / sectorsize;
				flash.read(data, 0, sectorsize, sector);
				if (data==null) return null;
	}
	thistag=data[start % sectorsize];
	if (thistag == EOD) return null; //end of data reached
	if ((thistag|ACTIVE)==ACTIVE)
		{
		    return (new TlvFile(thistag, start));
		}

	if ((start+1) / sectorsize > sector) {sector = (start+1) / sectorsize;
										  flash.read(data, 0, sectorsize, sector);
										  if (data==null) return null;
										 }
	//move over current file
	start += (data[(start + 1) % sectorsize]&0xFF) + 2;
	} while (maxsize == -1 || start <= maxsize-1);
	return null; 
}


 /**
  * Returns the contents of the opened TLV file. This file has to be opened
  * before reading. This is done either by creating it, or by find- and
  * open-methods.
  * @return The data stored within the file or null if no file is opened.
  */
public byte[] read() throws IOException{
	int start, length = 0, i;
	if (!inited||!formated) throw new IOException();
	
	if (currFile == null) return null;
	// The handle points at the tag, so start is the length byte and the value begins one byte
	// later.
	start = currFile.handle + 1;
	int sector = start / sectorsize;
	if (maxsize != -1 && start > maxsize-1)	return null;

	byte[] data = new byte[sectorsize];
	Flash flash = new Flash(bank);
	flash.read(data, 0,  sectorsize, sector); //read the current sector
	if (data==null) return null;

	// Masking makes the length 0 to 255.
	length = data[start % sectorsize]&0xFF;

	byte[] filedata = new byte[length];
	// copy contents
	for (i = 0; i < length; i++) {
		if ((start + i + 1) / sectorsize > sector) {
			sector = (start + i + 1) / sectorsize;
			flash.read(data, 0,  sectorsize, sector);
            if (data==null) return null;
		}
		if (maxsize != -1 && (start + i + 1) > (maxsize-1)) return null;
		filedata[i] = data[(start + i + 1) % sectorsize];
	}

	return filedata;
}


 /**
  * Writes bytes to the currently opened file. The data is always appended as
  * a new block at the end of the TLV data; if the opened file is not located
  * there, it is marked as deleted first. When the end of the available
  * sectors is reached, a cleanup is executed before writing.
  * @param newdata - Data the file is filled with.
  * @return true on success, false if no file is opened.
*/

public boolean write( byte[] newdata) throws IOException{
	int start, sector, i;

	if (!inited||!formated) throw new IOException();
	
	if (currFile == null) return false;
	if (newdata.length > 255) throw new IOException(); //the length byte holds at most 255
	//an existing file is replaced by a new block at the end
	if (currFile.handle != endpos) delete(); 

	start = endpos;
	if (maxsize != -1 && start > maxsize-1)	throw new IOException();
	sector = start / sectorsize;
	if (sector >= sectorcount - 1) { //the last sector is reached, compact the data
				cleanup();//now write the data
				start = endpos; sector = start / sectorsize;
	            }
	byte[] data = new byte[sectorsize];
	Flash flash = new Flash(bank);
	flash.read(data, 0,  sectorsize, sector); //read the current sector
	// The tag is stored with bit 7 cleared, so the new block is always active.
	data[start % sectorsize] = (byte) (currFile.tag & ACTIVE);
	if ((start + 1) / sectorsize > sector)
	{
		//write back changes, if necessary
		flash.write(data, 0,  sectorsize, sector);
		sector = (start + 1) / sectorsize;
		flash.read(data, 0,  sectorsize, sector);
	}

	// set data length
	if (maxsize != -1 && (start + 1) > (maxsize-1))
				throw new IOException();
	data[(start + 1) % sectorsize] = (byte) newdata.length;
	// copy contents (incl. end byte)	
	for (i = 0; i <= newdata.length; i++)
	{
		if ((start + 2 + i) / sectorsize > sector) {
			//write back and load new segment
			flash.write(data, 0, sectorsize, sector);
			sector = (start + 2 + i) / sectorsize;
			flash.read(data, 0, sectorsize, sector);
		}
		if (maxsize != -1 && (start + i + 2) > (maxsize-1))
				throw new IOException();
		if (i < newdata.length) data[((start + i + 2) % sectorsize)] = newdata[i];
		else data[((start + i + 2) % sectorsize)] = EOD;//EOD Marker
	}
	flash.write(data, 0, sectorsize, sector); //write back changes
	currFile.handle = start; //the open file is the block just written
	endpos = endpos + 2 + newdata.length; // new position is end of last
											// added block
	return true;
}

 /**
  * Deletes the currently opened TLV file. 
  */

public void delete() throws IOException {
    int start,sector;

	if (!inited||!formated) throw new IOException();
	if (currFile == null) return;
	start = currFile.handle;
	sector = start / sectorsize;

	byte[] data = new byte[sectorsize];
	Flash flash = new Flash(bank);
	flash.read(data, 0,  sectorsize, sector); //read the current sector

	// change tag
	data[start % sectorsize] |= CLEARED; //mark file as cleared!
	// save changes to flash;
	flash.write(data, 0,  sectorsize, sector); //write cleared file back

	
}

 /**
  * Removes deleted files from the TLV data. The remaining files are moved
  * towards the start of the data, so handles obtained before a cleanup may
  * become invalid (except for the currently opened file).
  */

public void cleanup() throws IOException {
	
	int readpos, writepos, tagpos;
	int readsector, writesector;
	byte tag;

	if (!inited||!formated) throw new IOException();
	readpos = 0;
	writepos = 0;
	readsector = 0;
	writesector = 0;
	int length;
	
	//create two arrays to work with data
    byte[] readdata = new byte[sectorsize];
	Flash flash = new Flash(bank);
	
    flash.read(readdata,0,sectorsize,readsector); //read the current sector


	// Offset 6 is EOD only in an empty area, so there is nothing to compact.
	if (readdata[6] == EOD)
		return; // nothing to be cleaned
	byte data=0;
	byte[] writedata = new byte[sectorsize];
	//the header is copied unchanged, the first tag follows it
	tagpos = 6;
	
	// Bytes are copied from readpos to writepos in order; the header (offsets 0 to 5) is copied
	// unchanged because the first tag is at 6.
	do {
		
		if (readpos / sectorsize > readsector) {readsector = readpos/sectorsize;
										   flash.read(readdata,0,sectorsize,readsector); 
										 }
		data = readdata[readpos % sectorsize];

		//write old data buffer to flash if necessary
		if (writepos / sectorsize > writesector) {
			flash.write(writedata, 0,  sectorsize, writesector); 
			// Fresh buffers are zero-filled, so every rewritten sector holds 0 rather than 0xFF
			// after the last copied byte.
			writedata = new byte[sectorsize]; //create a new buffer
			writesector = writepos/sectorsize; //and increment sector
		}
	
		if (readpos == tagpos) {
			// tag found
			// re-establish file
			tag = data;
			// The open file's handle is moved along with its data, so it stays valid after
			// compaction while other handles may not.
			if (currFile != null)
				if (currFile.handle == tagpos)
					currFile.handle = writepos;

			if (tag == EOD) {
				//write last byte
				writedata[writepos % sectorsize] = data;
				// endpos becomes the new position of EOD, so appending continues right after the
				// compacted data.
				endpos=writepos;
				//write back last sector
				flash.write(writedata, 0,  sectorsize, writesector);
				return;
			}

			readpos++;
			if (maxsize != -1 && readpos > (maxsize-1)) throw new IOException();
			
			
			//during readpos is set here, the last sector must be preloaded!
			if (readpos/ sectorsize > readsector) {readsector = readpos/sectorsize;
			  flash.read(readdata,0,sectorsize,readsector); 
			}
			
			data = readdata[readpos % sectorsize];
			// length found
			length = data&0xFF;
			// tagpos always points at the next tag: the current one plus length plus 2.
			tagpos += length + 2;
			// clean up if not a deletion mark
			if ((tag & CLEARED) != CLEARED) {
				writedata[writepos % sectorsize] = tag;
				writepos++;
				
				if (writepos / sectorsize > writesector) {
					flash.write(writedata,0,sectorsize,writesector);

					//create a new buffersector and increment position												
					writedata = new byte[sectorsize];
					writesector = writepos / sectorsize;
				}
				writedata[writepos % sectorsize] = data;
				writepos++;
				readpos++;
			} else
			// skip the deleted block
				readpos = tagpos;

		} else {
			// neither tag nor length
			writedata[writepos % sectorsize] = data;
			writepos++;
			readpos++;
		}
		if (maxsize != -1 && readpos > (maxsize-1)) throw new IOException();
	} while (true);
}

}
