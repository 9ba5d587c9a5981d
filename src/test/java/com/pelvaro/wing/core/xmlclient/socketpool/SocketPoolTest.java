/*
 * Checks the pooling socket factory from an IOConfig that has pooling on. A socket closed by the
 * caller goes back to the pool and is handed out again, still connected, only for the same host
 * and port. A destroyed socket is closed for real and never handed out again. Two loopback
 * listeners give two distinct destinations.
 */
package com.pelvaro.wing.core.xmlclient.socketpool;

import static org.junit.Assert.*;

import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class SocketPoolTest {

    @Test
    public void closedSocketIsReusedForItsOwnHostAndPortOnly() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        ServerSocket a = new ServerSocket(0, 50, lo);
        ServerSocket b = new ServerSocket(0, 50, lo);
        IOConfig io = new IOConfig(5000, 1, true, 0, new StaticEnvironmentAdaptor());
        try {
            SocketFactory f = io.getSocketFactory();
            assertTrue(f.isSocketPoolingEnabled());
            Socket s1 = f.createSocket("127.0.0.1", a.getLocalPort());
            // Keeping the accepted end lets the test read what the reused socket writes and later
            // see it close.
            Socket accepted = a.accept();
            int local = s1.getLocalPort();
            // s1 is still open, so a second request to the same port gets a separate socket.
            Socket other = f.createSocket("127.0.0.1", a.getLocalPort());
            assertNotSame(s1, other);
            // Closing through the pool keeps the connection alive, as the byte later written
            // through it shows.
            s1.close();

            Socket viaB = f.createSocket("127.0.0.1", b.getLocalPort());
            assertNotSame(s1, viaB);
            assertEquals(b.getLocalPort(), viaB.getPort());

            // Same host and port again, so the pooled s1 comes back with its original local port.
            Socket again = f.createSocket("127.0.0.1", a.getLocalPort());
            assertSame(s1, again);
            assertEquals(local, again.getLocalPort());
            again.getOutputStream().write(42);
            again.getOutputStream().flush();
            assertEquals(42, accepted.getInputStream().read());

            f.destroySocket(again);
            accepted.setSoTimeout(5000);
            // read returns -1 once the peer closes; the 5 s timeout stops the test from hanging
            // otherwise.
            assertEquals(-1, accepted.getInputStream().read());
            Socket fresh = f.createSocket("127.0.0.1", a.getLocalPort());
            assertNotSame(again, fresh);
            // Neither the destroyed socket nor other, which was never closed, is handed out.
            assertNotSame(other, fresh);
        } finally {
            io.dispose();
            a.close();
            b.close();
        }
    }
}
