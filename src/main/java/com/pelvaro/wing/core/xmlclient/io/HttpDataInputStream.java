package com.pelvaro.wing.core.xmlclient.io;

import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.WireException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Handle reading the input half of a conversation with an HTTP server.
 * 
 */
public class HttpDataInputStream {
	/**
	 * Constructor
	 */
	public HttpDataInputStream(InputStream in, boolean _bSsl) {
		this.in = in;
		this.bSsl = _bSsl;
	}

	/**
	 * Set Chunking options for the current packet being read.
	 * This method MUST be called before any reads.
	 */
	public void setChunking(boolean chunked, int contentLengthIfNotChunked) {
		// The headers must be read first. A second call for the same packet throws, because the
		// state has already moved on.
		if (packetState != PACKETSTATE_HTTP) {
			throw new InternalException("InternalError");
		}

		// Switch to reading chunks, or to reading a standard
		// non-chunked packet of the given length.
		if (chunked) {
			packetState = PACKETSTATE_CONTENT_CHUNKED;
		} else {
			packetState = PACKETSTATE_CONTENT;
			this.contentLengthIfNotChunked = contentLengthIfNotChunked;
		}
	}
	/**
	 * Read the next HTTP chunk of data off the wire.
	 * If the current packet was chunked, then this should be the next chunk of data.
	 * If the current packet was not chunked, then this will give you all the content of the packet.
	 * 
	 * Note: An Http chunk of data has the format:
	 * 	<HEX number for-length-of-data> 13 10 <the data> 13 10
	 * 
	 * @return A byte array to the chunk of data. Or null at the end of the current packets data.
	 * @throws WireException
	 */
	public byte[] readNextChunk() throws WireException {
		byte[] httpData;

		// States move HTTP, then CONTENT or CONTENT_CHUNKED, then CONTENT_READ, then FINISHED. A
		// read in HTTP or FINISHED throws InternalException.
		switch (packetState) {
			case PACKETSTATE_HTTP :
				throw new InternalException("InternalError");

			case PACKETSTATE_CONTENT :
				// Read the whole packet using the saved Content-Length.
				packetState = PACKETSTATE_CONTENT_READ;
				// The whole body comes back as one array; the next call returns null.
				return readArray(contentLengthIfNotChunked);

			case PACKETSTATE_CONTENT_READ :
				// The whole content has already been returned,
				// so signal the end of the data.
				packetState = PACKETSTATE_FINISHED;
				return null;

			case PACKETSTATE_CONTENT_CHUNKED :
				// Read the next chunk or the end of the packet.

				// Read CHUNKSIZE.
				String chunkSizeString = readAsciiStringToNewlinePeek();

				// eat the CR and LF.
				if (readByte() != 13 || readByte() != 10) {
					throw new WireException("BadHTTPSyntax");
				}

				int chunkSize;
				// The size line must hold only hex digits, e.g. "1A" is 26 bytes. Anything else,
				// such as a chunk extension, fails with BadHTTPSyntax, and readArray rejects a
				// negative size.
				try {
					// Convert CHUNKSIZE into a number.
					chunkSize = Integer.parseInt(chunkSizeString, 16);
				} catch (NumberFormatException nfe) {
					if (Trace.enabled("Network")) Trace.trace(this, "readNextChunk: exception=", nfe);
					throw new WireException("BadHTTPSyntax");
				}

				// Check this is not the end of the chunks...
				if (chunkSize == 0) {
					// The zero-size last chunk ends the data; its trailing CRLF and any trailers
					// are left unread here.
					packetState = PACKETSTATE_CONTENT_READ;
					return null;
				}

				// Get the data for this chunk.
				httpData = readArray(chunkSize);

				// eat the trailing CR and LF.
				if (readByte() != 13 || readByte() != 10) {
					throw new WireException("BadHTTPSyntax");
				}
				break;

			case PACKETSTATE_FINISHED :
			default :
				throw new InternalException("InternalError");
		}

		return httpData;
	}
	/**
	 * Read the rest of an Http packet (after reading chunks of data off the wire).
	 * 
	 * @return Returns a byte array to the rest of the Http packet.
	 */
	public byte[] readRestOfPacket() throws WireException {

		byte[] httpData = null;

		Vector storeChunks 		= new Vector();
		
		// Keep on reading the next chunk until you hit the end of the packet...
		int totalDataLength = 0;
		// A chunked packet ends in CONTENT_READ, a non-chunked one in FINISHED. An empty body
		// gives a zero-length array.
		byte[] packetData 	= readNextChunk();
		while (packetData != null){
			// Save this chunk of data.
			totalDataLength += packetData.length;
			storeChunks.addElement(packetData);
			packetData = readNextChunk();
		}

		// Create data buffer big enough to store the entire packet.
		httpData = new byte[totalDataLength];

		// Place the chunks (of data) in order in this array.
		int offset = 0;
		for (Enumeration e = storeChunks.elements(); e.hasMoreElements();){
			packetData = (byte[]) e.nextElement();
			System.arraycopy (packetData, 0, httpData, offset, packetData.length);
			offset += packetData.length;
		}
		return(httpData);
	}
		
	/**
	 * Perform read of the InputStream.
	 * Reads exactly 'len' bytes, or throws on end of stream or I/O error.
	 */
	private void doRead(byte[] b, int off, int len) throws WireException {
		try {
			int bytesRead;
			// InputStream.read may return fewer bytes than asked, so this loops until len bytes
			// are in.
			for (; len > 0; len -= bytesRead, off += bytesRead) {
				bytesRead = in.read(b, off, len);
				if (bytesRead == -1) {
					throw new WireException("PrematurePacketEnd");
				}
			}
		} catch (IOException err) {
			if (Trace.enabled("Network")) Trace.trace(this, "doRead: exception=", err);
			// bFirstRead is cleared in finally, so only the very first read on a stream built with
			// the flag set reports ServerReadErrorSsl.
			if (bFirstRead && bSsl) {
				throw new WireException("ServerReadErrorSsl", err.getLocalizedMessage());
			} else {
				throw new WireException("ServerReadError", err.getLocalizedMessage());
			}
		} finally {
			bFirstRead = false;
		}
	}

	/**
	 * Return the next byte in the incoming stream.
	 * If you want to check the next byte, but not take it off the stream,
	 *      call peekByte(),
	 *      then if you want to consume it, then call readByte().
	 */
	public byte readByte() throws WireException {
		byte theByte;

		// A peeked byte is handed out before anything new is read from the wire.
		if (peeked) {
			theByte = toReturn;
			peeked = false;
		} else {
			byte[] b = new byte[1];
			doRead(b, 0, 1);
			theByte = b[0];
		}
		return theByte;
	}
	/**
	 * Check the next byte in the incoming stream.
	 * 
	 * If the next byte is to be read and consumed, then use readByte() afterwards.
	 */
	public byte peekByte() throws WireException {
		if (peeked == false) {
			toReturn = readByte();
			peeked = true;
		}
		return toReturn;
	}
	/**
	 * Return a string that consists of:
	 *      <all the bytes from the next position in the stream
	 *               until the next char (that is equal to the character
	 *      passed as the first parameter)>
	 * The character that is equal to the character passed as the first parameter
	 *      is not consumed by this call.
	 */
	private String readAsciiStringToTerminatorPeek(byte terminator) throws WireException {
		StringBuffer stringBuffer = new StringBuffer();
		byte value = peekByte();
		// Stops with the terminator peeked but not consumed; end of stream throws
		// PrematurePacketEnd. Each byte becomes one char, so this suits ASCII only.
		while (value != terminator) {
			readByte();
			stringBuffer.append((char) value);
			value = peekByte();
		}
		return stringBuffer.toString();
	}
	/**
	 * Return a string that consists of:
	 *      <all the bytes from the next position in the stream
	 *               until the next char of 13 (or LINE SEPARATOR, CR)>
	 * The character of 13 is not consumed by this call.
	 */
	protected String readAsciiStringToNewlinePeek() throws WireException {
		return readAsciiStringToTerminatorPeek((byte) 13);
	}
	/**
	 * Return a string that consists of:
	 *      <all the bytes from the next position in the stream
	 *               until the next char of ':'> 
	 * The character of 58 is not consumed by this call.
	 */
	protected String readAsciiStringToColonPeek() throws WireException {
		return readAsciiStringToTerminatorPeek((byte) 58);
	}
	/**
	 * Return an array of 'len' bytes from the stream.
	 * 
	 * Will not return until:
	 * 		- all bytes have been read in
	 * 		- or an exception happens (throws an exception)
	 */
	public byte[] readArray(int len) 
		throws WireException 
	{
		if (len < 0) {
			throw new WireException("BadHTTPSyntax");
		}

		// The buffer grows as data actually arrives rather than being
		// sized up front from the announced length.
		byte[] b = new byte[Math.min(len, READ_BLOCK_SIZE)];
		int filled = 0;

		// starting reading at a readByte()-reachable position?
		if (peeked && len > 0) {
			// peek was used to eat up a byte of the stream
			// so consume it into the first reservation
			b[0] = readByte();
			// The peeked byte belongs at the front of this array; otherwise the data would be
			// shifted by one.
			filled = 1;
		}
		while (filled < len) {
			if (filled == b.length) {
				// Doubles, capped at len. For len 20000 the buffer goes 8192, 16384, 20000.
				byte[] grown = new byte[(int) Math.min(len, (long) b.length * 2)];
				System.arraycopy(b, 0, grown, 0, filled);
				b = grown;
			}
			int count = b.length - filled;
			doRead(b, filled, count);
			// doRead fills exactly count bytes or throws, so filled can advance by count.
			filled += count;
		}
		return b;
	}
	/**
	 * Read an integer from the stream until the next non-ASCII Numeric byte.
	 */
	public int readAsciiInt() throws WireException {
		StringBuffer stringBuffer = new StringBuffer();
		char value = (char) peekByte();
		// Stops at the first non-digit and leaves it peeked; a leading sign is not accepted.
		while (value >= '0' && value <= '9') {
			readByte();
			stringBuffer.append(value);
			value = (char) peekByte();
		}
		String str = stringBuffer.toString();
		// String str is of 0 length when the next char read (from
		// the incoming stream) is not a 0..9.
		// So if not 0..9, an int of zero is returned.
		if (str.length() == 0) {
			return 0;
		} else {
			// More digits than an int holds makes parseInt throw NumberFormatException, not
			// WireException.
			return Integer.parseInt(str);
		}
	}

	private short packetState = PACKETSTATE_HTTP;
	private static final short PACKETSTATE_HTTP = 0;
	private static final short PACKETSTATE_CONTENT = 1;
	private static final short PACKETSTATE_CONTENT_READ = 2;
	private static final short PACKETSTATE_CONTENT_CHUNKED = 3;
	private static final short PACKETSTATE_FINISHED = 4;

	private static final int READ_BLOCK_SIZE = 8192;

	/**
	 * peeked and toReturn form a one-byte lookahead shared by every read method of this stream.
	 */
	private boolean peeked = false;
	private byte toReturn;
	private int contentLengthIfNotChunked = 0; // used only if PACKETSTATE_CONTENT mode

	/* Fields  */

	private InputStream in;

	private boolean bFirstRead = true;
	private boolean bSsl;

} // HttpDataInputStream
