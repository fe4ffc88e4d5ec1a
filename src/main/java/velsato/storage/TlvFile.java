package velsato.storage;

public class TlvFile {

protected byte tag;
/**
 * Byte offset of the block's tag within the TLV area; open() and findNext() treat -1 as no file.
 */
protected int handle;

/** 
 * A handle to a TlvFile object. Must have been opened or created before reading or
* writing!
*/
protected TlvFile(byte tag, int handle)
  {
  this.tag = tag; this.handle = handle;
  }
}
