package velsato.storage;

import java.io.IOException;

import velsato.io.BasicInputStream;
import velsato.io.BasicOutputStream;
import velsato.io.Flash;
import velsato.system.Management;

 /**
  * FlashStream enables character-based access to the flash memory. All flash
  * sectors that are reserved for streams can be read and written as a long stream of characters,
  * which makes it easy to store text or information in a file-like way by
  * means of a simple InputStream or OutputStream implementation. When more than
  * the number of available bytes is written to a stream, 
  * following sectors of flash memory are occupied automatically. As a stream is no
  * full-featured file system, an erase operation is necessary at the beginning
  * of the flash are to delete any data!
  */
public class FlashStream implements BasicInputStream, BasicOutputStream {

protected int sectorsize=0;
protected int sectorcount=0;
protected byte m_bank=0;
protected int m_pos=0;
protected int m_sector=0;
protected byte[] cache=null;


/**
 *  Creates a FlashStream object and initializes the flash memory for stream
 *  access.
 */
public FlashStream() throws IOException{
	// A new object always has sectorsize 0 here, so init runs on every construction.
	if (sectorsize==0) init();
	m_bank=0;m_pos=0;m_sector=0;
}

private void init ()throws IOException
{
	// Sector size comes only from "flash.format", but the sector count comes from bank 0; the
	// count is reloaded whenever reading or writing enters a new bank.
	Flash flash = new Flash(m_bank);
	if (sectorsize==0) {
		//get sector size
		String flashformat =  Management.getProperty("flash.format");
		// With an "x" after index 0, the size is the number between the first and second "x" (e.g.
		// "4x256x2" gives 256), and a second "x" must exist; otherwise the whole property is
		// parsed as the size.
		int x1 = flashformat.indexOf("x",0);
        
		if (x1 > 0) {
					x1++;
					int x2 = flashformat.indexOf("x",x1);
					sectorsize= Integer.parseInt(flashformat.substring(x1, x2));
		} else  sectorsize = Integer.parseInt( flashformat);
        
		sectorcount=flash.getUsableSectors();
	}
	
}

 /**
  * Reads a character (byte) from the stream.
  * @return The byte read.
  */
public char read() throws IOException{
	// The cache serves bytes only while m_pos+1 < sectorsize; the last byte of a sector and any
	// position past it go through a fresh read of flash.
	if ((cache!=null) && (m_pos+1 < sectorsize)) {return (char)cache[m_pos++];}
	Flash flash = new Flash(m_bank);
	cache=new byte[sectorsize];
	// Moving past the last sector continues at sector 0 of the next bank, with that bank's own
	// sector count.
	if (m_pos>=sectorsize) 
	{
		m_sector++;	m_pos=0;
		if (m_sector>=sectorcount) 
			{m_bank++;
			 flash=new Flash(m_bank);sectorcount=flash.getUsableSectors();
			 m_sector=0;} // enter new bank
	}
	flash.read(cache, 0, sectorsize, m_sector);
	if (cache==null) throw(new IOException());
	return (char)cache[m_pos++];
}

 /**
  * Reads a number of bytes from the stream.
  * @param buffer - Buffer the bytes are stored in.
  * @param startindex - Index within buffer to start reading.
  * @param length - Number of bytes to read.
  * @return The number of bytes read. 
  */
public int read(byte[] buffer, int startindex, int length) throws IOException{
	int i=0;
	// A cache hit needs the whole request to stay inside the cached sector; otherwise the current
	// sector is reloaded and reading goes on from m_pos.
	if ((cache!=null)&&((m_pos+length) < sectorsize)) //cache hit
	{
		for (i=0;i<length;i++) 
			{buffer[i+startindex]=cache[m_pos++];} //fill buffer
		return length;
	}

	Flash flash = new Flash(m_bank);
	cache=new byte[sectorsize];
		//read first sector and check, if it contains data
		flash.read( cache, 0, sectorsize, m_sector);
		if (cache==null) throw(new IOException());
		
		for (i=0;i<length;i++)
		{
			if (m_pos>=sectorsize) 
			{
				m_sector++;	m_pos=0;
				if (m_sector>=sectorcount) 
					{m_bank++;
					 flash=new Flash(m_bank);sectorcount=flash.getUsableSectors();
					 m_sector=0;} // enter new bank
				flash.read( cache, 0, sectorsize, m_sector);
				if (cache==null) throw(new IOException());
			}
			buffer[i+startindex]=cache[m_pos++];
		} //fill buffer
	// The requested length is always reported; there is no end-of-data detection, so reads beyond
	// written data return whatever flash holds.
	return length;
}

 /**
  * Closes the stream.
  */
public void close(){ m_bank=0;m_pos=0;m_sector=0;cache=null;}

 /**
  * Writes a single character (byte) to the stream.
  * @param data - Byte to be written.
  */
public void write(char data) throws IOException {
	//clear cache
	cache=null;
	// Dropping the cache first makes later reads reload from flash instead of returning bytes from
	// before this write.
	Flash flash = new Flash(m_bank);
	byte[] fdata=new byte[sectorsize];
	//load current sector
	flash.read(fdata, 0, sectorsize, m_sector);
	if (fdata==null) throw (new IOException());
	//write data
	if (m_pos >= sectorsize) //must we switch to a new sector?
			{m_sector++;m_pos=0;
			 if (m_sector>=sectorcount) 
				{m_bank++;
				 flash=new Flash(m_bank);sectorcount=flash.getUsableSectors();m_sector=0;} // enter new bank
			 flash.read(fdata, 0, sectorsize, m_sector);//load the new sector.
			 if (fdata==null) throw (new IOException());
			}
	// Each single byte costs a full read and write of its sector.
	fdata[m_pos++]=(byte)data;  //write byte
	flash.write(fdata, 0, sectorsize, m_sector); //write back the sector

}

 /**
  * Writes a number of characters (bytes) to the stream.
  * @param buffer - Buffer the characters are read from.
  * @param startindex - Index within buffer to start writing.
  * @param length - Number of characters to write.
  * @return The number of characters written. 
  */
public int write(byte[] buffer, int startindex, int length) throws IOException {
	int i;
	cache=null;
	Flash flash = new Flash(m_bank);
	byte[] data=new byte[sectorsize];

		//load current sector
		flash.read(data, 0, sectorsize, m_sector);
		if (data==null) throw (new IOException());
	for (i=0;i<length;i++)
	{
		if (m_pos >= sectorsize) //must we switch to a new sector?
			{
				// A full sector is written back before the position advances to the next one.
				flash.write(data, 0, sectorsize, m_sector); //write back the sector
				m_sector++;	m_pos=0;
				if (m_sector>=sectorcount) 
					{m_bank++;
					 flash=new Flash(m_bank);sectorcount=flash.getUsableSectors();m_sector=0;} //enter new bank
					
				flash.read(data, 0, sectorsize, m_sector);

				//load the new sector.
				if (data==null) throw (new IOException());
			}
			//append byte to bytearray

		data[m_pos]=buffer[i+startindex];
		m_pos++;
	}
	//is there data behind the current sector?
	if (m_pos<sectorsize) {data[m_pos]=(byte)0xFF;}
	else //we must check the next sector
		{//if we jump to a new bank, the sector must be empty anyhow. skip check...
			if ((m_sector+1)>=sectorcount) 
				{ 
					Flash nflash=new Flash(m_bank+1);
					nflash.write(new byte[]{(byte)0xFF},0,1,0); //mark this sector as empty!
				}
				else
				//writing 1 byte is enough!
					{//mark the next sector as empty
					 flash.write(new byte[]{(byte)0xFF}, 0, 1, m_sector+1);
					}
		}		
	//save the final (modified) sector to flash memory.
	flash.write(data, 0, sectorsize, m_sector);
	return length;
}

 /**
  * Returns the sector size of the flash memory.
  * @return  Size of a flash sector in bytes. Allocation of flash memory is done in sectors, not in single bytes.
  */
public int getSectorsize(){return sectorsize;}

 /**
  * Clears the cache of a Flashstream object. The object then has to acces the flash memory for every read or write access.
  */
public void clearCache(){cache=null;}
}
