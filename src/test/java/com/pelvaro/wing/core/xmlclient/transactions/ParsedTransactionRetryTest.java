/*
 * Tests the retry rules of a capabilities transaction against a hand-written HTTP server on
 * loopback. serve() runs an accept loop on a background thread and answers each connection on its
 * own thread with answer(). answer() counts connections and requests in shared atomic counters and
 * picks the canned reply by request number. transaction() creates the IOConfig with 3 tries only
 * on its first call, and failure() runs Transact and returns the WireException id, or null on
 * success. stop() closes the server, which ends the accept loop, and disposes the config.
 */
package com.pelvaro.wing.core.xmlclient.transactions;

import static org.junit.Assert.*;

import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.CapabilitiesTransaction;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.xml.NFuseProtocol.CapabilityId;
import com.pelvaro.xml.NFuseProtocol.NFuseProtocolMarshaller;
import com.pelvaro.xml.NFuseProtocol.ResponseCapabilities;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;

/**
 * Retries of ParsedTransaction.Transact against a loopback server that answers the n-th request
 * with the n-th canned reply (the last one repeats). A reply without a blank line is cut short:
 * the server closes the connection after it.
 */
public class ParsedTransactionRetryTest {

    /**
     * Ends mid-header with no blank line, so answer() closes the connection right after sending
     * it.
     */
    private static final String CUT = "HTTP/1.1 200 OK\r\nContent-Le";
    /**
     * A length of 7 covers exactly the seven characters of <NFuse>, a complete body that is not
     * well-formed XML.
     */
    private static final String BAD_XML = "HTTP/1.1 200 OK\r\nContent-Length: 7\r\n\r\n<NFuse>";
    private static final String NOT_FOUND = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n";

    private ServerSocket server;
    private IOConfig io;
    /**
     * These counters are bumped on server threads and read on the test thread, hence
     * AtomicInteger.
     */
    private final AtomicInteger connections = new AtomicInteger();
    private final AtomicInteger requests = new AtomicInteger();

    @After
    public void stop() throws Exception {
        if (server != null) server.close();
        if (io != null) io.dispose();
    }

    private static String ok() throws Exception {
        ResponseCapabilities r = new ResponseCapabilities();
        r.CapabilityId = new CapabilityId[] {new CapabilityId(), new CapabilityId()};
        r.CapabilityId[0].CapabilityId = "integrated-authentication";
        r.CapabilityId[1].CapabilityId = "sid-enumeration";
        // Marshalled as UTF-8 bytes and turned back into a string with ISO-8859-1, so answer()
        // writes those same bytes and Content-Length matches their count.
        byte[] xml = new NFuseProtocolMarshaller(5, 0).MarshallMessageUTF8(r).getBytes("UTF-8");
        return "HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + xml.length + "\r\n\r\n"
                + new String(xml, "ISO-8859-1");
    }

    private int serve(final String... replies) throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        // Blocks until a client connects; closing the server makes accept throw,
                        // which ends the loop quietly.
                        final Socket s = server.accept();
                        connections.incrementAndGet();
                        new Thread() {
                            public void run() {
                                answer(s, replies);
                            }
                        }.start();
                    }
                } catch (Exception closed) {
                }
            }
        }.start();
        return server.getLocalPort();
    }

    private void answer(Socket s, String[] replies) {
        try {
            // A 10 s read timeout ends a connection the client leaves idle, such as one held in a
            // pool.
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                int b;
                // Reads one byte at a time until the header ends with CRLF CRLF; end of stream
                // first ends this connection.
                while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                    if ((b = in.read()) < 0) return;
                    head.write(b);
                }
                String h = head.toString("ISO-8859-1").toLowerCase();
                // The header is lowercased so the name match ignores case, and adding 15, the
                // length of content-length:, points just past the colon.
                int at = h.indexOf("content-length:") + 15;
                int length = Integer.parseInt(h.substring(at, h.indexOf("\r\n", at)).trim());
                // The body is read and thrown away; only its length matters.
                for (int i = 0; i < length; i++) if (in.read() < 0) return;
                int n = requests.incrementAndGet();
                // Request n gets reply n, and past the end the last reply repeats: with (CUT,
                // ok()), request 1 gets CUT and requests 2 and 3 get ok(). The count runs across
                // all connections.
                String reply = replies[Math.min(n, replies.length) - 1];
                out.write(reply.getBytes("ISO-8859-1"));
                out.flush();
                // A reply with no blank line is cut short by closing the connection; otherwise the
                // loop waits for the next request on the same connection.
                if (!reply.contains("\r\n\r\n")) return;
            }
        } catch (Exception e) {
        } finally {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    private CapabilitiesTransaction transaction(int port, boolean pooling) throws Exception {
        // Built only on the first call, so later calls in the same test keep its tries and pooling
        // setting.
        if (io == null) io = new IOConfig(5000, 3, pooling, 0, new StaticEnvironmentAdaptor());
        return new CapabilitiesTransaction(io, new MPSService(new MPSConnectionConfig("http", "127.0.0.1", port)), null);
    }

    private static String failure(CapabilitiesTransaction t) throws Exception {
        try {
            t.Transact();
        } catch (WireException e) {
            return e.getErrorId();
        }
        return null;
    }

    /** With socket pooling on, so the connection the server closed must not come back from the pool. */
    @Test
    public void replyCutShortIsRetriedOnceOnANewConnection() throws Exception {
        // Request 1 gets CUT and fails, and the retry gets ok(); two connections show that the
        // closed one did not come back from the pool.
        CapabilitiesTransaction t = transaction(serve(CUT, ok()), true);
        t.Transact();
        assertEquals(Arrays.asList("integrated-authentication", "sid-enumeration"), t.getCapabilities());
        assertEquals(2, requests.get());
        assertEquals(2, connections.get());

        // Closing the server ends the first accept loop; requests is reset, but connections and
        // the pooled io carry over.
        server.close();
        requests.set(0);
        // With CUT twice then ok(), the cut reply is retried only once, so the second CUT ends it
        // as PrematurePacketEnd after 2 requests, despite 3 tries.
        assertEquals("PrematurePacketEnd", failure(transaction(serve(CUT, CUT, ok()), true)));
        assertEquals(2, requests.get());
    }

    @Test
    public void malformedReplyIsRetriedUpToNetworkRetries() throws Exception {
        // Bad XML is retried on all 3 tries, each on a new connection since pooling is off.
        assertEquals("XmlParserErrorBadXml", failure(transaction(serve(BAD_XML), false)));
        assertEquals(3, requests.get());
        assertEquals(3, connections.get());
    }

    @Test
    public void httpNotFoundIsNotRetried() throws Exception {
        // A 404 fails at once, and the ok() reply after it is never requested.
        CapabilitiesTransaction t = transaction(serve(NOT_FOUND, ok()), false);
        try {
            t.Transact();
            fail("404 accepted");
        } catch (WireException e) {
            assertEquals("HttpErrorPacket404", e.getErrorId());
            // The status code and the reason phrase become the error arguments.
            assertArrayEquals(new Object[] {404, "Not Found"}, e.getErrorArguments());
        }
        assertEquals(1, requests.get());
    }
}
