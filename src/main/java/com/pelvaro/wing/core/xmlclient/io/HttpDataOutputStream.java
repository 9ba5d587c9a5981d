package com.pelvaro.wing.core.xmlclient.io;

import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.core.xmlclient.types.WireException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Handles the output side of the socket conversation with an HTTP Server.
 * 
 */
public class HttpDataOutputStream {

	private final static int defaultInitialBufferSize = 1024;

	private boolean bFirstWrite = true;

	/* handling buffered writes to avoid wire chatter */
	private byte[] buffer;
	/**
	 * Nothing reaches the socket until flush; the write methods only append here.
	 */
	private int bufferPos; // offset to start of next write

	OutputStream out;

	/**
		 * Constructor
		 */
	public HttpDataOutputStream(OutputStream out) {
		this.out = out;
		buffer = new byte[defaultInitialBufferSize];
		bufferPos=0;
	}

	/**
	 * Flushes the contents of the output buffer to the socket.
	 * @throws WireException
	 */
	public void flush() throws WireException {
		try {
			out.write(buffer,0,bufferPos);
		} catch (SslException err) {
			if (Trace.enabled("Network")) Trace.trace(this, "flush: exception=", err);
			// Only the first flush maps an SSL failure to SslErrorGeneralError with its root
			// cause; later ones become ServerWriteError.
			if (bFirstWrite) {
				WireException theError = new WireException("SslErrorGeneralError");
				theError.initCause(err);
				theError.setRootCauseId(err.getErrorMessageCode());
				theError.setRootCauseArgs(err.getErrorMessageInserts());
				throw theError;
			} else {
				throw new WireException("ServerWriteError", err.getLocalizedMessage());
			}
		} catch (IOException err) {
			if (Trace.enabled("Network")) Trace.trace(this, "flush: exception=", err);
			throw new WireException("ServerWriteError", err.getLocalizedMessage());
		} finally {
			bFirstWrite = false;
		}
		// Skipped when the write throws, so the buffered bytes are kept.
		bufferPos = 0; /* reset the buffer pointer to start next packet */
	}

	public void writeArray( byte[] data ) {
		checkBuffer(data.length);
		System.arraycopy(data,0,buffer,bufferPos,data.length);
		bufferPos += data.length;
	}

	public void writeAsciiString(String s) {
		byte[] data;
		try {
			data = s.getBytes("ASCII");
		} catch (UnsupportedEncodingException use) {
			data = s.getBytes();
		} /* don't actually expect this to happen as US ASCII         */
		/* should always to supported, but just in case..			*/
		writeArray( data );
	}

	// utility function
	private void checkBuffer(int length) {
		if ((buffer.length - bufferPos) < length) {
			// we need to re-allocate;
			int newSize = buffer.length * 2;
			while ( (newSize - bufferPos) < length ) {
				newSize *= 2;
			}
			byte[] newBuffer = new byte[newSize];
			System.arraycopy( buffer, 0, newBuffer, 0, bufferPos );
			buffer = newBuffer;
		}
	}
} // HttpDataOutputStream
