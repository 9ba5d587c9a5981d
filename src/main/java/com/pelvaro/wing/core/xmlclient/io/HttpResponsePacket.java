package com.pelvaro.wing.core.xmlclient.io;

import com.pelvaro.wing.core.xmlclient.types.WireException;

import java.io.UnsupportedEncodingException;

/**
 * A packet of Data sent as an http response. The packet contains the various
 * http headers in addition to the data stream containing the body of the
 * packet. 
 */
public class HttpResponsePacket extends HttpPacket {
    /**
     * Set only by processHeaders; stays 0 until it runs.
     */
    protected int status;
    protected String reasonPhrase;
    protected String transferCoding;
    protected boolean closeConnection = false;
    public final static int INVALID_CONTENT_LENGTH = -1;
    private HttpDataInputStream in;    
    
    /**
     * creates a HttpResponsePacket from an Http Data Input Stream. The stream's
     * position must be at the start of the http headers.
     * @param in
     */
    public HttpResponsePacket(HttpDataInputStream in) {
        this.in = in;
        // Starts at INVALID_CONTENT_LENGTH so a missing Content-Length header can be detected
        // after the headers are read.
        this.contentLength = INVALID_CONTENT_LENGTH;
    }

    /**
     * reads the http headers off of the input stream, and sets up the stream's
     * chunking.
     * @throws WireException
     */
    public void processHeaders() throws WireException {
        // Parses a status line such as "HTTP/1.1 200 OK\r\n": version 1.1, status 200, reason
        // "OK". The "HTTP/" prefix is compared ignoring case.
        verifyNext(HTTP_VERSION_STRING);
        this.versionMajor = in.readAsciiInt();
        verifyNext('.');
        this.versionMinor = in.readAsciiInt();
        verifyNext(' ');
        this.status = in.readAsciiInt();
        verifyNext(' ');
        // The reason phrase is read up to the line end; the following verifyNext consumes the
        // CRLF.
        this.reasonPhrase = in.readAsciiStringToNewlinePeek();
        verifyNext(HTTP_CRLF);
        
        // Header lines continue until a line starting with '\r', which is the blank line ending
        // the headers.
        while (in.peekByte() != '\r') {
            String headerName = in.readAsciiStringToColonPeek();
            verifyNext(':');
            advanceWhiteSpace();

            // Names match ignoring case. A repeated header keeps its last value, and values of
            // other headers are read and dropped.
            if (headerName.equalsIgnoreCase(HTTP_HEADER_CONTENTTYPE))
                contentType = in.readAsciiStringToNewlinePeek();
            else if (headerName.equalsIgnoreCase(HTTP_HEADER_CONTENTLENGTH))
                contentLength = in.readAsciiInt();
            else if (headerName.equalsIgnoreCase(HTTP_HEADER_TRANSFERCODING) ||
                     headerName.equalsIgnoreCase(HTTP_HEADER_TRANSFERENCODING))
                transferCoding = in.readAsciiStringToNewlinePeek();
            else if (headerName.equalsIgnoreCase(HTTP_HEADER_CONNECTION))
                closeConnection = in.readAsciiStringToNewlinePeek().
                                                            equalsIgnoreCase(HTTP_CLOSE);
            else in.readAsciiStringToNewlinePeek();
    
            verifyNext(HTTP_CRLF);
        }

        // Consumes the blank line so the stream sits at the first body byte before chunking is
        // set.
        verifyNext(HTTP_CRLF);

        boolean chunking;
        int contentSize;
        // Only a 200 response sets up body framing; other statuses neither need a Content-Length
        // nor change the stream's chunking.
        if (this.status == HTTP_STATUS_OK) {
            // Chunked coding wins over Content-Length, and the size passed is then 0.
            if ((transferCoding != null) &&
                            transferCoding.equalsIgnoreCase(HTTP_TRANSFERCODING_CHUNKED)) {
                chunking = true;
                contentSize = 0;
            }
            else {
                /* Without chunked transfer coding a Content-Length
                 * header is required.
                 */
                if (contentLength == INVALID_CONTENT_LENGTH)
                    throw new WireException("BadHTTPSyntax");
                
                chunking = false;
                contentSize = contentLength;
            }

            in.setChunking(chunking, contentSize);
        }
    }
    
    /**
     * Reads exactly thing.length() bytes and compares them ignoring case. If "ASCII" is not
     * supported, the platform default charset decodes them.
     */
    private void verifyNext(String thing) throws WireException {
        byte[] s = in.readArray(thing.length());
        String string;
        
        try {
            string = new String(s, "ASCII");
        }
        catch (UnsupportedEncodingException e) {
            string = new String(s);
        }
        
        if (!thing.equalsIgnoreCase(string))
            throw new WireException("BadHTTPSyntax");
    }
    
    /**
     * A single byte is compared exactly, with no case folding.
     */
    private  void verifyNext(char thing) throws WireException {
        if (in.readByte() != (byte) thing)
            throw new WireException("BadHTTPSyntax");
    }
    
    /**
     * Skips only spaces and tabs, leaving the first other byte unread.
     */
    private void advanceWhiteSpace() throws WireException {
        byte b;
        while (true) {
            b = in.peekByte();
            if (b != ' ' && b != '\t') {
                break;
            }
            in.readByte();
        }
    }
    
    /**
     * returns the value of the response code
     * @return response code value
     */
    public int getStatus() {
        return status;
    }
    
    /**
     * check if response is HTTP 100 Continue
     * @return true when the response code is 100
     */
    public boolean isStatusContinue() { return getStatus() == HTTP_STATUS_CONTINUE; }
    
    /**
     * check if response is HTTP_OK
     * @return true if response is HTTP_OK is set
     */
    public boolean isStatusOK() { return getStatus() == HTTP_STATUS_OK; }
    
    /**
     * returns the response reason prhase. 
     * @return the reason phrase
     */
    public String getReasonPhrase() { return reasonPhrase; }
    
    /**
     * returns the content type of the response 
     * @return the content type of the response. 
     */
    public String getContentType() { return contentType; }
    
    /**
     * size of the content sent by the server
     * @return the length of the content sent by the server
     */
    public int getContentLength() { return contentLength; }
    
    /**
     * returns true if connection should be closed at the completition of the
     * transaction
     * @return true when connection is to be closed
     */
    public boolean getCloseConnection() { return closeConnection; }
}
