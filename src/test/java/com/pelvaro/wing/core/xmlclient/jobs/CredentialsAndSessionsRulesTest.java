/*
 * Covers account-status mapping, capability discovery, reconnect replies and credential conversion
 * without the shared service. serve opens a loopback ServerSocket and a background thread that
 * takes one canned reply per connection, in order. For each, the thread accepts, reads the request
 * head and its Content-Length bytes, counts the request, and writes the reply; xml builds such a
 * reply from a marshalled message. stop disposes the IOConfig and closes the socket after every
 * test, and closing the socket also ends the thread.
 */
package com.pelvaro.wing.core.xmlclient.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.authentication.tokens.NDSCredentials;
import com.pelvaro.authentication.tokens.UserDomainPasswordCredentials;
import com.pelvaro.wing.AccessTokenInvalidException;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.ReconnectTransaction;
import com.pelvaro.wing.core.xmlclient.types.App;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.AccessStatusConverter;
import com.pelvaro.wing.core.xmlclient.util.AccessTokenConverter;
import com.pelvaro.wing.core.xmlclient.util.CapabilitiesDiscoverer;
import com.pelvaro.wing.types.AccessTokenValidationResult;
import com.pelvaro.xml.NFuseProtocol.AppData;
import com.pelvaro.xml.NFuseProtocol.AppDataSet;
import com.pelvaro.xml.NFuseProtocol.Credentials;
import com.pelvaro.xml.NFuseProtocol.HostId;
import com.pelvaro.xml.NFuseProtocol.NFuseProtocolMarshaller;
import com.pelvaro.xml.NFuseProtocol.ResponseError;
import com.pelvaro.xml.NFuseProtocol.ResponseReconnectSessionData;
import com.pelvaro.xml.rt.XmlMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Rules J1, J2, J5-J9 and J17 rest on that the stand-in service never shows: replies it does not
 * send come from a loopback server answering each connection with the next canned reply.
 */
public class CredentialsAndSessionsRulesTest {
	/**
	 * Set only by serve; tests that start no server leave it null, which stop checks.
	 */
	private ServerSocket server;
	/**
	 * JUnit builds one instance per test method, so each test gets its own IOConfig, and stop
	 * disposes it.
	 */
	private IOConfig io = new IOConfig(5000, 1, false, 0, new StaticEnvironmentAdaptor());
	/**
	 * Written on the server thread and read on the test thread, hence volatile; it counts requests
	 * read in full, not connections accepted.
	 */
	private volatile int requests;

	@After
	public void stop() throws Exception {
		io.dispose();
		if (server != null) {
			server.close();
		}
	}

	private static String xml(XmlMessage m) throws Exception {
		// Content-Length is the UTF-8 byte count. The body is decoded back as ISO-8859-1 so that
		// when serve writes the string out as ISO-8859-1, the original UTF-8 bytes go on the wire
		// unchanged.
		byte[] body = new NFuseProtocolMarshaller(5, 0).MarshallMessageUTF8(m).getBytes("UTF-8");
		return "HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n" + new String(body, "ISO-8859-1");
	}

	private static ResponseError error(String id) {
		ResponseError e = new ResponseError();
		e.ErrorId = id;
		return e;
	}

	/** An MPSService for a server that answers the n-th connection with replies[n]. */
	private MPSService serve(final String... replies) throws Exception {
		// Listens on loopback with a backlog of 10; port 0 picks a free port.
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				for (String reply : replies) {
					// try-with-resources closes each socket after its reply, so every reply uses
					// its own connection, matching the Connection: close header the replies carry.
					try (Socket s = server.accept()) {
						s.setSoTimeout(5000);
						InputStream in = s.getInputStream();
						ByteArrayOutputStream head = new ByteArrayOutputStream();
						// Reads one byte at a time until the head ends with a blank line; the 5000
						// ms socket timeout makes a stalled read throw, which ends the thread.
						while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
							head.write(in.read());
						}
						String h = head.toString("ISO-8859-1").toLowerCase();
						// The head is lower-cased so the header name matches in any case; 15 is
						// the length of "content-length:", so at points just past the colon.
						int at = h.indexOf("content-length:") + 15;
						// Skips exactly the body's bytes, so the reply is written only after the
						// whole request has been read.
						for (int n = Integer.parseInt(h.substring(at, h.indexOf('\r', at)).trim()); n > 0; n--) {
							in.read();
						}
						requests++;
						s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
					} catch (Exception closed) {
						return;
					}
				}
			}
		}.start();
		// Returns at once even if the thread has not reached accept yet; the backlog holds the
		// client's connection until it does.
		return new MPSService(new MPSConnectionConfig("http", "127.0.0.1", server.getLocalPort()));
	}

	@Test
	public void j1OtherAccountStatesBecomeInvalidTokenExceptions() {
		// With the other arguments empty or null, a locked-out status still converts to an
		// AccessTokenInvalidException whose result names the lock.
		AccessTokenInvalidException locked = (AccessTokenInvalidException) AccessStatusConverter.convertToException(
				new TransactionStatusException("CharlotteErrorAccountLockedOut"), "", null, null, null, null);
		assertSame(AccessTokenValidationResult.FAILED_ACCOUNT_LOCKED_OUT, locked.getResult());
		assertSame(AccessTokenValidationResult.FAILED_OUTSIDE_LOGIN_HOURS,
				AccessStatusConverter.convertToCode(new TransactionStatusException("CharlotteErrorInvalidLogonHours")));
		// A retry error is not an account state, so convertToException returns null instead of an
		// exception.
		assertNull(AccessStatusConverter.convertToException(new TransactionStatusException("RetryRequired"), "", null,
				null, null, null));
	}

	@Test
	public void j2UnsupportedRequestRecordsNoCapabilitiesOtherErrorsRecordNothing() throws Exception {
		// Three replies in order: a 405 for the first discovery, an NFuse error reply for the
		// second, and a 404 for the third. They go to three services that share one connection
		// config.
		MPSService old = serve("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n",
				xml(error("bad-request")), "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
		// A 405 is read as a service that does not support the request: an empty capability list
		// is recorded, and the service is marked as discovered.
		assertEquals(Collections.emptyList(), CapabilitiesDiscoverer.discoverCapabilities(old, io));
		assertTrue(old.capabilitiesDiscovered());
		CapabilitiesDiscoverer.discoverCapabilities(old, io);
		// The second discovery on the same service sends nothing, so the request count stays at 1.
		assertEquals(1, requests);

		// A new MPSService has no recorded result and makes its own request; the error reply
		// leaves getCapabilities empty.
		MPSService rejecting = new MPSService(old.getConnectionConfig());
		CapabilitiesDiscoverer.discoverCapabilities(rejecting, io);
		assertEquals(Collections.emptyList(), rejecting.getCapabilities());

		MPSService missing = new MPSService(old.getConnectionConfig());
		try {
			CapabilitiesDiscoverer.discoverCapabilities(missing, io);
			fail("404 taken as no capabilities");
		} catch (WireException e) {
			assertEquals("HttpErrorPacket404", e.getErrorId());
		}
		// A 404 throws a WireException whose id carries the status, and it leaves the service
		// undiscovered, so a later call will ask again.
		assertFalse(missing.capabilitiesDiscovered());
	}

	private static AppData entry(String type, String name, String sessionId) {
		AppData d = new AppData();
		d.type = type;
		d.InName = name;
		d.HostId = new HostId();
		d.HostId.type = "name";
		d.HostId.HostId = "ALPHA";
		d.SessionId = sessionId;
		return d;
	}

	@Test
	public void j7IncompleteWorkspaceKeepsTheSessionsAndFlagsPartialFailure() throws Exception {
		ResponseReconnectSessionData partial = new ResponseReconnectSessionData();
		// A reply that carries both an error id and session data: the incomplete-workspace id must
		// set the partial-failure flag while the sessions are still read.
		partial.ErrorId = "workspace-reconnect-incomplete";
		partial.AppDataSet = new AppDataSet[] {new AppDataSet()};
		partial.AppDataSet[0].AppData = new AppData[] {entry("app", "calc", null), entry("session", "notepad", "3")};
		ResponseReconnectSessionData refused = new ResponseReconnectSessionData();
		// This reply's account-locked error must be thrown, mapped to the library's locked-out id,
		// rather than read as partial data.
		refused.ErrorId = "account-locked-out";
		MPSService mps = serve(xml(partial), xml(refused));

		ReconnectTransaction t = reconnect(mps);
		t.Transact();
		assertTrue(t.getWorkspaceControlPartialFailure());
		Vector apps = t.getReconnectAppData();
		// Of the two entries, only the session entry with id 3 is returned; the app-type entry
		// without a session id is left out.
		assertEquals(1, apps.size());
		assertEquals("notepad", ((App) apps.get(0)).getAppName());
		assertEquals("3", ((App) apps.get(0)).getSessionId());
		try {
			reconnect(mps).Transact();
			fail("an error in the session data reply was let through");
		} catch (TransactionStatusException e) {
			assertEquals("CharlotteErrorAccountLockedOut", e.getErrorId());
		}
	}

	private ReconnectTransaction reconnect(MPSService mps) throws Exception {
		// The last two flags are the ones NFuseJobsTest's reconnect helper calls withActive and
		// byClientName, both true here.
		return new ReconnectTransaction(io, mps, new UserDomainPasswordCredentials("alice", "PELVARO", "pw"),
				"WS-ALICE", "ica30", "win32", true, true);
	}

	@Test
	public void j17MalformedNamesGiveNoTokenAndLaunchCredentialsCarryNoPassword() {
		// Each name is malformed in its own way: a blank domain before the backslash, no user
		// before the @, and nothing after the @; each must give no token.
		for (String name : new String[] {" \\alice", "@pelvaro.test", "alice@"}) {
			assertNull(name, AccessTokenConverter.credentialsToAccessToken(name, "", "pw", null));
		}
		// With these three flags, the launch credentials keep the user name but carry no password.
		Credentials launch = AccessTokenConverter.accessTokenToNFuseCredentials(
				new UserDomainPasswordCredentials("alice", "PELVARO", "pw"), false, true, false);
		assertEquals("alice", launch.UserName);
		assertNull(launch.Password);
		// NDS credentials through the two-flag overload come out with no LinkAuthenticated value
		// and a password encoded as ctx1.
		Credentials nds = AccessTokenConverter.accessTokenToNFuseCredentials(
				new NDSCredentials(".alice.ou", "TREE", "pw"), true, true);
		assertNull(nds.LinkAuthenticated);
		assertEquals("ctx1", nds.Password.encoding);
	}
}
