/*
 * Checks the project's own URL parser: default ports by transport, transports in either case,
 * paths kept without their leading slash, colons after the host left in the path, and a set of
 * strings it must reject.
 */
package com.pelvaro.wing.core.xmlclient.util;

import static org.junit.Assert.*;

import java.net.MalformedURLException;
import org.junit.Test;

public class URLTest {

    @Test
    public void defaultPortsAndPaths() throws Exception {
        URL u = new URL("http://sta.example/scripts/ctxsta.dll");
        assertEquals("http", u.getTransport());
        assertEquals("sta.example", u.getHost());
        assertEquals(80, u.getPort());
        assertEquals("scripts/ctxsta.dll", u.getPath());
        assertEquals(443, new URL("HTTPS://sta.example").getPort());
        assertEquals(443, new URL("ssl://sta.example/").getPort());
        assertEquals("", new URL("ssl://sta.example/").getPath());
        assertEquals("", new URL("http://sta.example").getPath());

        // Only the colon before the first slash splits host and port; the one inside the path
        // stays there.
        u = new URL("https://127.0.0.1:8443/a/b:c");
        assertEquals("127.0.0.1", u.getHost());
        assertEquals(8443, u.getPort());
        assertEquals("a/b:c", u.getPath());
        assertEquals("https://127.0.0.1:8443/a/b:c", u.toString());

        // Port 0 falls back to the transport default, and the leading slash of the path is
        // dropped.
        u = new URL("http", "h", 0, "/x");
        assertEquals(80, u.getPort());
        assertEquals("x", u.getPath());
    }

    @Test
    public void malformedForms() {
        // Rejected inputs: none, no transport, an unknown transport, no host, an empty or
        // non-numeric port, a negative port, and a port out of range.
        String[] bad = {null, "", "sta.example/x", "://sta.example", "ftp://sta.example", "http://",
            "http:///x", "http://:81/x", "http://h:/x", "http://h:port/x", "http://h:-1/x", "http://h:99999999999/"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new URL(bad[i]);
                fail("accepted " + bad[i]);
            } catch (MalformedURLException expected) {
            }
        }
        try {
            // A host containing a slash is refused through the three-part constructor as well.
            new URL("http", "a/b", 80);
            fail("accepted host a/b");
        } catch (MalformedURLException expected) {
        }
    }
}
