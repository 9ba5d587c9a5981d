package com.pelvaro.wing.core.xmlclient.io;

import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.core.xmlclient.types.WireException;

import java.io.InputStream;

/**
 * An InputStream that can be used to read the raw XML out of a Charlotte Xml packet.
 * 
 */
public class CharlotteXmlInputStream extends InputStream {

	/* Fields  */
	byte[] xmlChunk;				// XML Chunk (of byte array).
	int xmlChunkLength;			// Length of most recent XML Chunk.
	HttpDataInputStream in;		// HTTP Input Stream.
	int offset;					// Current offset into xmlChunk.
	/**
	 * Set once no chunk is left; from then on every read returns -1 without touching the wire.
	 */
	boolean endOfStream;
	
	/** trace network related traffic */
	private static final boolean NETWORK_TRACING_ENABLED = Trace.enabled("Network");
	
	/* Methods  */
		/**
		 * Constructor
		 * 	Create a CharlotteXmlInputStream with the given HttpDataInputStream to read the XML from.
		 */
	public CharlotteXmlInputStream(HttpDataInputStream in){
		this.in = in;
		endOfStream = false;
	}

		/**
		 * Read overload (from InputStream class).
		 * Read the next byte from the XML (off the wire).
		 * @return	int Returns -1 on end of XML stream.
		 */
	public int read() {
		if (!isDataAvailable()) {
			return -1;
		} else {
			// Masking with 0xff keeps bytes 0x80-0xFF in 128..255, so they are never confused with
			// the -1 end marker.
			return xmlChunk[offset++] & 0xff;
		}
	}

	/**
		 * Read overload (from InputStream class).
		 * Read an array of bytes from the XML (off the wire).
		 * @param b Byte array to add the data bytes to.
		 * @param off	Offest into byte array.
		 * @param len	There are the number of bytes to read from the XML stream.
		 * @return	int The number of bytes added to the byte array 'b', of -1 on end of XML stream.
		 */		
	public int read(byte[] b, int off, int len) {
		if (!isDataAvailable()) {
			return -1;
		} else {
			
			// Copies at most the rest of the current chunk, so a call returns fewer than len bytes
			// at a chunk boundary; the next call fetches the next chunk.
			int spaceLeft = xmlChunk.length - offset;
			int bytesToRead = len > spaceLeft ? spaceLeft : len;
			System.arraycopy(xmlChunk, offset, b, off, bytesToRead);
			offset += bytesToRead;
			return bytesToRead;
		}
	}
	
		/**
		 * Check is there some data to be read off the wire?
		 *  If there is no data, retrieve the next chunk of data from the next Http packet.
		 * @return True when there is data to be read.
		 */
	private boolean isDataAvailable(){

		if (endOfStream) {
			return(false);
		} else {
			// Do we have to read a new Chunk of data? 
			if ((xmlChunk == null) || (offset >= xmlChunkLength)){
				try {
					xmlChunk = in.readNextChunk();
				} catch (WireException we) {
					Trace.traceIf(CharlotteXmlInputStream.NETWORK_TRACING_ENABLED, this, "read: exception=" ,we);
					// A wire failure is reported to the caller as end of data; endOfStream stays
					// false, so a later read asks for a chunk again.
					return(false);
				}
				if (xmlChunk == null){
					endOfStream = true;
					return(false);
				} else {
					xmlChunkLength = xmlChunk.length;
					offset = 0;
				}
			}
			return(true);	
		}
	}
}
