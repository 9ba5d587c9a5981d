/*
 * Checks two error rules of the wire layer against real sockets. A host or relay name that cannot
 * be resolved makes ChunkIdsTransaction throw a WireException with a matching error id. An STA
 * that answers a ticket request with the wrong ticket type is treated as failed, and the next STA
 * in the group issues the ticket. The ticket test runs a one-reply HTTP server on a loopback
 * thread and a StaStub, and the fields hold them so stop can release them after each test.
 */
package com.pelvaro.wing.core.xmlclient.transactions;

import static org.junit.Assert.*;

import com.pelvaro.authentication.tokens.UserDomainPasswordCredentials;
import com.pelvaro.stubs.sta.StaStub;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.config.STAGroup;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.STAClientImpl;
import com.pelvaro.wing.core.xmlclient.transactions.config.ChunkIdsTransaction;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.types.ServiceAddress;
import com.pelvaro.xml.CtxSTAProtocol.AuthorityID;
import com.pelvaro.xml.CtxSTAProtocol.CtxSTAProtocolMarshaller;
import com.pelvaro.xml.CtxSTAProtocol.ResponseTicket;
import com.pelvaro.xml.CtxSTAProtocol.Ticket;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;

/**
 * Transport and error rules of J15/J16 that the job tests do not take: host names that cannot be
 * resolved, and an STA whose ticket is not of the type asked for.
 */
public class TransportAndErrorsRulesTest {

    /**
     * Created by failure on first use or by the ticket test; stop disposes it.
     */
    private IOConfig io;
    private ServerSocket server;
    private StaStub sta;
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Each resource is null-checked because the resolution test never starts a server or stub;
     * closing the server is also what ends the serve thread.
     */
    @After
    public void stop() throws Exception {
        if (io != null) io.dispose();
        if (server != null) server.close();
        if (sta != null) sta.stop();
    }

    /** Answers each request (one a connection) with the given HTTP reply. */
    private int serve(final String reply) throws Exception {
        // Port 0 takes a free port on loopback only, with a backlog of 50; the caller learns the
        // port from the return value.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                while (true) {
                    try {
                        Socket s = server.accept();
                        try {
                            // A client that stalls longer than ten seconds makes read throw, the
                            // outer catch swallows it, and the loop goes on to the next
                            // connection.
                            s.setSoTimeout(10000);
                            InputStream in = s.getInputStream();
                            StringBuilder head = new StringBuilder();
                            int b;
                            while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0) head.append((char) b);
                            String h = head.toString().toLowerCase();
                            // The headers were lower-cased, so the match ignores case, and 15 is
                            // the length of the label, so at points at the value. A request
                            // without that header fails to parse here, the outer catch swallows
                            // it, and it is not counted.
                            int at = h.indexOf("content-length:") + 15;
                            int length = Integer.parseInt(h.substring(at, h.indexOf("\r\n", at)).trim());
                            // The body is read and discarded so the reply goes out only after the
                            // whole request has been consumed.
                            for (int i = 0; i < length; i++) in.read();
                            requests.incrementAndGet();
                            s.getOutputStream().write(reply.getBytes("UTF-8"));
                            s.getOutputStream().flush();
                        } finally {
                            s.close();
                        }
                    } catch (Exception closed) {
                        // Only a closed server ends the thread; any other failure just moves on to
                        // the next connection.
                        if (server.isClosed()) return;
                    }
                }
            }
        }.start();
        return server.getLocalPort();
    }

    private String failure(String transport, String host, String relay) throws Exception {
        if (io == null) io = new IOConfig(5000, 1, false, 0, new StaticEnvironmentAdaptor());
        try {
            new ChunkIdsTransaction(io, transport, host, 80, relay, 443);
        } catch (WireException e) {
            return e.getErrorId();
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("connected to " + host + " via " + relay);
        return null;
    }

    @Test
    public void j16UnresolvableHostsGiveTheirIds() throws Exception {
        // "[x" is no host name and no address: resolving it fails at once, with no lookup.
        assertEquals("UnknownHost", failure("http", "[x", null));
        assertEquals("UnknownHost", failure("HTTPS", "[x", null));
        // Here the host resolves and the relay does not, so the error id names the relay rather
        // than the host.
        assertEquals("UnknownRelayServer", failure("ssl", "127.0.0.1", "[x"));
    }

    /**
     * The timeout keeps a hung socket read from stalling the suite.
     */
    @Test(timeout = 30000)
    public void j15TicketOfAnotherTypeCountsAsThatStaFailing() throws Exception {
        ResponseTicket r = new ResponseTicket();
        r.Ticket = new Ticket();
        r.Ticket.ticketType = "STA-v1";
        r.Ticket.Ticket = "0123456789ABCDEF";
        r.TicketVersion = "1";
        r.AuthorityID = new AuthorityID();
        r.AuthorityID.authorityType = "STA-v1";
        r.AuthorityID.AuthorityID = "WRONG";
        // A complete, well-formed response whose ticket type is STA-v1, so the type is the only
        // thing the client can reject.
        byte[] xml = new CtxSTAProtocolMarshaller(1, 0).MarshallMessageUTF8(r).getBytes("UTF-8");
        // Content-Length counts the UTF-8 bytes, not the characters of the string.
        int port = serve("HTTP/1.1 200 OK\r\nContent-Length: " + xml.length + "\r\n\r\n" + new String(xml, "UTF-8"));
        // The second STA is a StaStub with id STA02 on a free port; the tickets it issues are read
        // back below.
        sta = new StaStub("STA02");
        sta.start(0);
        StaticEnvironmentAdaptor env = new StaticEnvironmentAdaptor();
        io = new IOConfig(5000, 1, false, 0, env);

        // A V4 ticket is asked for; the first STA answers with a V1 ticket.
        String ticket = new STAClientImpl(io, env).getTicket(new STAGroup(false, Arrays.asList(
                "http://127.0.0.1:" + port + "/scripts/ctxsta.dll",
                "http://127.0.0.1:" + sta.getPort() + "/scripts/ctxsta.dll"), 60000),
                new ServiceAddress("10.0.0.5:1494"), null, null, new ServiceAddress("10.0.0.9:443"),
                new UserDomainPasswordCredentials("alice", "CORP", "secret"), "Notepad", true).getTicket();

        // Exactly one request reached the first server, so the rejected reply was not retried
        // there before the client moved on.
        assertEquals(1, requests.get());
        StaStub.Issued issued = sta.getIssued().get(0);
        // The ticket string joins version 4, the issuing STA's id and the ticket the stub issued,
        // each after a semicolon.
        assertEquals(";4;STA02;" + issued.ticket, ticket);
        // The relay address given to getTicket reaches the STA as SSLRelayAddress, and no
        // CGPAddress is sent.
        assertEquals("10.0.0.9:443", issued.values.get("SSLRelayAddress"));
        assertNull(issued.values.get("CGPAddress"));
    }
}
