/*
 * Checks the HTTP framing layer from both ends. Replies are fed as ISO-8859-1 bytes into an
 * HttpDataInputStream, HttpResponsePacket parses the status line and headers, and readRestOfPacket
 * then returns the body those headers frame. Requests are built with HttpRequestPacket over an
 * HttpDataOutputStream and compared byte for byte. Each reply needs processHeaders before
 * readRestOfPacket, because the body length or chunked mode comes from the headers.
 */
package com.pelvaro.wing.core.xmlclient.io;

import static org.junit.Assert.*;

import com.pelvaro.wing.core.xmlclient.types.WireException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class HttpFramingTest {

    /**
     * ISO-8859-1 maps each character below 256 to exactly one byte, so the wire string's
     * characters and the bytes the parser sees line up one to one; every stream here is built with
     * the second argument false.
     */
    private static HttpDataInputStream stream(String wire) throws Exception {
        return new HttpDataInputStream(new ByteArrayInputStream(wire.getBytes("ISO-8859-1")), false);
    }

    private static String body(HttpDataInputStream in) throws Exception {
        return new String(in.readRestOfPacket(), "ISO-8859-1");
    }

    @Test
    public void readsContentLengthChunkedAndContinueReplies() throws Exception {
        StringBuilder xml = new StringBuilder("<a>");
        while (xml.length() < 20000) xml.append("0123456789");
        xml.append("</a>");
        // The lower-case header name, the doubled space in X-Other and the trailing NEXT check
        // three things: header names match in any case, unknown headers are skipped, and the body
        // stops at Content-Length rather than at the end of the input.
        HttpDataInputStream in = stream("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nX-Other:  skip me\r\n"
                + "content-length: " + xml.length() + "\r\nConnection: close\r\n\r\n" + xml + "NEXT");
        HttpResponsePacket p = new HttpResponsePacket(in);
        p.processHeaders();
        assertTrue(p.isStatusOK());
        assertEquals("OK", p.getReasonPhrase());
        assertEquals("text/xml", p.getContentType());
        assertEquals(xml.length(), p.getContentLength());
        assertTrue(p.getCloseConnection());
        assertEquals(xml.toString(), body(in));

        // This reply also carries Content-Length: 3, yet the body must be both chunks, 5 bytes and
        // hex 1a = 26 bytes, 31 in all, so chunked framing wins over the length header; with no
        // Connection header the connection stays open.
        String big = "0123456789abcdefghijklmnopqrstuvwxyz";
        in = stream("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Length: 3\r\n\r\n"
                + "5\r\nhello\r\n1a\r\n" + big.substring(0, 26) + "\r\n0\r\n\r\n");
        p = new HttpResponsePacket(in);
        p.processHeaders();
        assertFalse(p.getCloseConnection());
        assertEquals("hello" + big.substring(0, 26), body(in));

        in = stream("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
        // A 100 Continue reply has no body; calling processHeaders a second time reads the final
        // reply that follows it on the same stream.
        p = new HttpResponsePacket(in);
        p.processHeaders();
        assertTrue(p.isStatusContinue());
        p.processHeaders();
        assertTrue(p.isStatusOK());
        assertEquals("ok", body(in));

        in = stream("HTTP/1.0 404 Not Found\r\n\r\n");
        p = new HttpResponsePacket(in);
        p.processHeaders();
        assertEquals(404, p.getStatus());
        assertEquals("Not Found", p.getReasonPhrase());
    }

    @Test
    public void malformedRepliesGiveBadHttpSyntax() throws Exception {
        // Each entry breaks one rule: wrong protocol name, neither length nor chunking, a hyphen
        // after the version, a bare LF ending a header line, a chunk size that is not hex, and a
        // chunk declared as 2 bytes that holds 5.
        String[] bad = {
            "HTTX/1.1 200 OK\r\nContent-Length: 0\r\n\r\n",
            "HTTP/1.1 200 OK\r\n\r\n",                                   // no length, not chunked
            "HTTP/1.1-200 OK\r\nContent-Length: 0\r\n\r\n",
            "HTTP/1.1 200 OK\r\nContent-Length: 2\n\r\nok",
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\nhello\r\n0\r\n\r\n",
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2\r\nhello\r\n0\r\n\r\n",
        };
        for (int i = 0; i < bad.length; i++) {
            // Both processHeaders and readRestOfPacket sit inside the try because a fault may
            // surface at either; the entry itself is the assertion message, so a failure shows
            // which reply slipped through.
            try {
                HttpDataInputStream in = stream(bad[i]);
                new HttpResponsePacket(in).processHeaders();
                in.readRestOfPacket();
                fail("accepted " + bad[i]);
            } catch (WireException e) {
                assertEquals(bad[i], "BadHTTPSyntax", e.getErrorId());
            }
        }
        try {
            // Nine bytes are declared but only five follow, so the stream ends early; that gets
            // its own error id, not the syntax one.
            HttpDataInputStream in = stream("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nshort");
            new HttpResponsePacket(in).processHeaders();
            in.readRestOfPacket();
            fail("accepted a short body");
        } catch (WireException e) {
            assertEquals("PrematurePacketEnd", e.getErrorId());
        }
    }

    @Test
    public void requestHeaderLines() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HttpDataOutputStream out = new HttpDataOutputStream(bytes);
        HttpRequestPacket r = new HttpRequestPacket(out);
        // With no setter called, the output is only the request line, a POST to a default URI, and
        // the blank line.
        r.writeHeaders();
        out.flush();
        assertEquals("POST /scripts/wpnbr.dll HTTP/1.1\r\n\r\n", bytes.toString("ASCII"));

        bytes.reset();
        r = new HttpRequestPacket(out);
        r.setRequestURI("/scripts/ctxsta.dll");
        r.setContentType("text/xml");
        // Setting the content type to null after text/xml still leaves Content-Type: text/xml in
        // the output, so a null here does not clear an earlier value.
        r.setContentType(null);
        // Content-Length: 0 is written even though four body bytes follow, so the header carries
        // only what the setter gave. The headers come out as Content-Type, Host, Content-Length,
        // Connection, not in the order the setters ran.
        r.setContentLength(0);
        r.setHost("127.0.0.1:8080");
        r.setKeepAlive(true);
        r.writeHeaders();
        out.writeArray("<x/>".getBytes("ASCII"));
        out.flush();
        assertEquals("POST /scripts/ctxsta.dll HTTP/1.1\r\nContent-Type: text/xml\r\nHost: 127.0.0.1:8080\r\n"
                + "Content-Length: 0\r\nConnection: Keep-Alive\r\n\r\n<x/>", bytes.toString("ASCII"));
    }
}
