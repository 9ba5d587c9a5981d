/*
 * Holds the header state and HTTP protocol literals shared by packet subclasses. HttpRequestPacket
 * fills contentLength, contentType and the version fields through its setters, then joins these
 * strings into a request line and "Name: value" header lines, each ended by CRLF. The class has no
 * behaviour of its own.
 */
package com.pelvaro.wing.core.xmlclient.io;

/**
 * Template for HTTP packets.
 * 
 */
public abstract class HttpPacket {

	/* Fields  */
protected int				    contentLength;        // Content-Length given in headers.
protected String			    contentType; 		  // Content-Type of data (XML?).

/**
 * HttpRequestPacket sets these to 1 and 1 in its constructor and writes them as major.minor after
 * HTTP/ in the request line.
 */
protected int    versionMajor, versionMinor;

protected static final String HTTP_VERSION_STRING = "HTTP/";
protected static final String HTTP_REQUEST_LINE_SEPERATOR = " ";
protected static final String HTTP_VERSION_SEPERATOR = ".";
protected static final String HTTP_HEADER_VAL_SEPERATOR = ": ";
protected static final String HTTP_CRLF = "\r\n";

protected static final String HTTP_HEADER_CONTENTTYPE = "Content-Type";
protected static final String HTTP_HEADER_CONTENTLENGTH = "Content-Length";

protected static final String HTTP_HEADER_HOST = "Host";
protected static final String HTTP_HEADER_CONNECTION = "Connection";
protected static final String HTTP_KEEPALIVE = "Keep-Alive";
protected static final String HTTP_CLOSE = "Close";

protected static final String HTTP_REQUESTMETHOD_POST = "POST";
protected static final String HTTP_HEADER_TRANSFERCODING = "Transfer-Coding";
protected static final String HTTP_HEADER_TRANSFERENCODING = "Transfer-Encoding";//$NON-NLS-1$

protected static final String HTTP_TRANSFERCODING_CHUNKED = "Chunked";

/**
 * HttpRequestPacket sends this header with the Basic scheme and the base64 of username:password
 * when a username is set.
 */
protected static final String HTTP_HEADER_AUTHORIZATION = "X-Authorization";
protected static final String HTTP_AUTH_BASIC = "Basic";

protected static final int    HTTP_CLIENT_VERSION_MAJOR = 1; 
protected static final int    HTTP_CLIENT_VERSION_MINOR = 1;

protected static final String HTTP_WEBPN_URI = "/scripts/wpnbr.dll";

public static final String    HTTP_CONTENTTYPE_CHARLOTTE = "text/xml";

protected static final int    HTTP_STATUS_CONTINUE = 100;
protected static final int    HTTP_STATUS_OK = 200;

	/* Methods  */
	/**
		 * Constructor
		 */
	public HttpPacket() {
	}
    

} // HttpPacket
