package com.pelvaro.wing.core.xmlclient.io;

import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.util.Base64Codec;

import java.io.UnsupportedEncodingException;

/**
 * Handles the creation of http requests that are sent to the http(s) server.
 * Handling of the following HTTP Headers for the '_action_'
 *		Content-Type
 *		Content-Length
 *		X-Authorization
 *		Host
 *		Connection
 */
public class HttpRequestPacket extends HttpPacket {
	
	private String requestURI;
	private String requestMethod;

	/**
	 * A bit set of the HTTP_*_SET flags; a header is written only when its bit is on. Bits are
	 * only ever added, so a header once set stays for the life of the packet.
	 */
	private int setFields;

	private String host;

	private HttpDataOutputStream out;

	private String username;
	private String password;
	boolean isKeepAlive;

	/** Line separator */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator" , "\n" ); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Each flag must be a distinct power of two so that all of them fit in setFields.
	 */
	public static final int HTTP_CONTENTTYPE_SET = 1;
	public static final int HTTP_CONTENTLENGTH_SET = 2;
	public static final int HTTP_HOST_SET = 4;

	/**
	 * Constructor
	 */
	public HttpRequestPacket(HttpDataOutputStream out) {
		super();

		this.out				= out;
        super.versionMajor     	= HTTP_CLIENT_VERSION_MAJOR;
        super.versionMinor     	= HTTP_CLIENT_VERSION_MINOR;
		this.requestURI			= HTTP_WEBPN_URI;
		this.requestMethod 		= HTTP_REQUESTMETHOD_POST;

		this.setFields			= 0;
		this.isKeepAlive		= false;
		this.username			= null;
		this.password			= null;
	}

	/**
	 * Write the Request Headers out. All pending header information is written out 
	 * in the following order:
	 * 	- Line with Method, URI & HTTP-Version (e.g. POST ../ HTTP/1.1)
	 *  - Request header(s)
	 *  - Blank Line
	 */
	public void writeHeaders()
		throws WireException 
	{
		// Write the first Request line
		out.writeAsciiString(this.requestMethod);
		out.writeAsciiString(HTTP_REQUEST_LINE_SEPERATOR);
		out.writeAsciiString(this.requestURI);
		out.writeAsciiString(HTTP_REQUEST_LINE_SEPERATOR);
		out.writeAsciiString(HTTP_VERSION_STRING); // write HTTP/
		out.writeAsciiString(Integer.toString(super.versionMajor));
		out.writeAsciiString(HTTP_VERSION_SEPERATOR);
		out.writeAsciiString(Integer.toString(super.versionMinor));
		out.writeAsciiString(HTTP_CRLF); // CR and LF

		// write Content-Type header (e.g. text/xml)
		if ((setFields & HTTP_CONTENTTYPE_SET) != 0) { // test for if this header
			out.writeAsciiString(HTTP_HEADER_CONTENTTYPE);
			out.writeAsciiString(HTTP_HEADER_VAL_SEPERATOR);
			out.writeAsciiString(super.contentType);
			out.writeAsciiString(HTTP_CRLF);
		}

		// write Host header (e.g. xmlserver.example:80)
		if ((setFields & HTTP_HOST_SET) != 0) { // test for if this header
			out.writeAsciiString(HTTP_HEADER_HOST);
			out.writeAsciiString(HTTP_HEADER_VAL_SEPERATOR);
			out.writeAsciiString(host);
			out.writeAsciiString(HTTP_CRLF);
		}

		// write Content-Length header (e.g. 3396)
		if ((setFields & HTTP_CONTENTLENGTH_SET) != 0) { 
			out.writeAsciiString(HTTP_HEADER_CONTENTLENGTH);
			out.writeAsciiString(HTTP_HEADER_VAL_SEPERATOR);
			out.writeAsciiString(Integer.toString(super.contentLength));
			out.writeAsciiString(HTTP_CRLF);
		}

		// write Connection header
		if (isKeepAlive) {
			// Only Keep-Alive is ever written; with it off, no Connection header is sent.
			out.writeAsciiString(HTTP_HEADER_CONNECTION);
			out.writeAsciiString(HTTP_HEADER_VAL_SEPERATOR);
			out.writeAsciiString(HTTP_KEEPALIVE);
	        out.writeAsciiString(HTTP_CRLF);
		}

		// write Authorization header
		if ( this.username != null) {
			String encodeString;
			// A null password still gives "user:". The pair is encoded as UTF-8, then Base64, e.g.
			// "a:b" becomes "YTpi".
			if (this.password != null)
				 encodeString = this.username + ":" + this.password;
			else
				encodeString = this.username + ":";
			
			String base64Chars;
			try {
				base64Chars = Base64Codec.encode( encodeString.getBytes("UTF8") );
			} catch (UnsupportedEncodingException uee) {
				if (Trace.enabled("Network")) Trace.trace(this, "writeHeaders: exception=", uee);
				// If UTF-8 is unavailable the header is still sent, with an empty credential.
				base64Chars = "";
			}
			out.writeAsciiString(HTTP_HEADER_AUTHORIZATION);
			out.writeAsciiString(HTTP_HEADER_VAL_SEPERATOR);
			out.writeAsciiString(HTTP_AUTH_BASIC);
			out.writeAsciiString(" ");
			out.writeAsciiString(base64Chars);
			out.writeAsciiString(HTTP_CRLF);
		}
		// This blank line ends the headers, and the body must follow directly. All of it is only
		// buffered until the output stream is flushed.
		out.writeAsciiString(HTTP_CRLF); // CR and LF
	}

	public void setContentType(String contentType) {
		// Null is ignored, keeping any earlier value and flag.
		if (contentType != null) {
			super.contentType = contentType;
			setFields |= HTTP_CONTENTTYPE_SET;
		}
	}
	public void setContentLength(int contentLength) {
		super.contentLength = contentLength;
		// Always sets the flag, so 0 is written as "Content-Length: 0".
		setFields |= HTTP_CONTENTLENGTH_SET;
	}
	public void setVersionMajor(int major) {
		super.versionMajor = major;
	}
	public void setVersionMinor(int minor) {
		super.versionMinor = minor;
	}
	public void setHost(String host) {
		if (host != null) {
			this.host = host;
			setFields |= HTTP_HOST_SET;
		}
	}
	public void setKeepAlive(boolean isKeepAlive) {
		this.isKeepAlive = isKeepAlive;
	}
	public void setRequestURI(String uri) {
		this.requestURI = uri;
	}
	public void setUsername(String username) {
		// Null removes the authorization header; a password without a username has no effect.
		this.username = username;
	}
	public void setPassword(String password) {
		this.password = password;
	}
} // HttpRequestPacket
