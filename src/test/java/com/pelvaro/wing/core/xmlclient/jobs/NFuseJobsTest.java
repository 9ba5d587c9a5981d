/*
 * Runs the NFuse jobs against the shared XML service from StandInTestBase: credential validation,
 * capability discovery, application lists, address resolution, tickets, launch references,
 * reconnect, disconnect and logoff, plus transport over HTTPS and pooled sockets. Each test builds
 * transactions on the shared io and mps, calls Transact, and checks the getters, or reads farm()
 * and the service's counters to see side effects. The helpers appList, address, launchReference
 * and reconnect fix the common request fields, so each test sets only what it varies. Failures are
 * checked through the error id of TransactionStatusException, InternalException or WireException.
 */
package com.pelvaro.wing.core.xmlclient.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.UserDomainPasswordCredentials;
import com.pelvaro.stubs.StubKeys;
import com.pelvaro.wing.Icon32Bpp;
import com.pelvaro.wing.Icon4Bpp;
import com.pelvaro.wing.PasswordExpiredException;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.mpssource.MPSServiceCapabilityType;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.AddressTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.ApplistTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.DisconnectTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.LaunchReferenceTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.LogoffTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.ReconnectTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.TicketTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.ValidateCredentialsTransaction;
import com.pelvaro.wing.core.xmlclient.types.AddressType;
import com.pelvaro.wing.core.xmlclient.types.App;
import com.pelvaro.wing.core.xmlclient.types.AppDataList;
import com.pelvaro.wing.core.xmlclient.types.AppEnumerator;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.AccessStatusConverter;
import com.pelvaro.wing.core.xmlclient.util.CapabilitiesDiscoverer;
import com.pelvaro.wing.types.AccessTokenValidationResult;
import com.pelvaro.wing.types.FileType;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;

/**
 * Jobs J1-J9 and J16 run as a caller joins the library's classes, against the stand-in XML service.
 */
public class NFuseJobsTest extends StandInTestBase {

	@Test
	public void j1ValidatesCredentialsAndMapsAccountStates() throws Exception {
		ValidateCredentialsTransaction alice = new ValidateCredentialsTransaction(io, user("alice"), mps);
		alice.Transact();
		// The first user gets the expiry warning at 5 days left; the second user, at 60, does not.
		assertTrue(alice.getShowPasswordExpiryWarning());
		assertEquals(5, alice.getDaysUntilPasswordExpiry());
		// bob's password is not ASCII: ctx1 carries its UTF-8 bytes
		ValidateCredentialsTransaction bob = new ValidateCredentialsTransaction(io, user("bob"), mps);
		bob.Transact();
		assertFalse(bob.getShowPasswordExpiryWarning());
		assertEquals(60, bob.getDaysUntilPasswordExpiry());

		// A password that differs from the user's gives the bad-credentials id, which
		// convertToCode maps to the plain FAILED result.
		TransactionStatusException wrong = validateFails(new UserDomainPasswordCredentials("alice", "PELVARO", "Alice-pw-2"));
		assertEquals("CharlotteErrorBadCredentials", wrong.getErrorId());
		assertSame(AccessTokenValidationResult.FAILED, AccessStatusConverter.convertToCode(wrong));
		// Each of the next three users fails with a different account state, and convertToCode
		// turns each error into its own result: locked out, disabled, expired.
		assertSame(AccessTokenValidationResult.FAILED_ACCOUNT_LOCKED_OUT,
				AccessStatusConverter.convertToCode(validateFails(user("carol"))));
		assertSame(AccessTokenValidationResult.FAILED_ACCOUNT_DISABLED,
				AccessStatusConverter.convertToCode(validateFails(user("dave"))));
		assertSame(AccessTokenValidationResult.FAILED_ACCOUNT_EXPIRED,
				AccessStatusConverter.convertToCode(validateFails(user("frank"))));
		// A password that must be changed is not mapped to a result code; convertToException turns
		// it into a PasswordExpiredException.
		TransactionStatusException mustChange = validateFails(user("erin"));
		assertTrue(AccessStatusConverter.convertToException(mustChange, "", user("erin"), null, null, null)
				instanceof PasswordExpiredException);
	}

	/**
	 * Returns the TransactionStatusException thrown by validation; a validation that succeeds
	 * fails the test, and any other exception type propagates.
	 */
	private static TransactionStatusException validateFails(AccessToken token) throws Exception {
		try {
			new ValidateCredentialsTransaction(io, token, mps).Transact();
		} catch (TransactionStatusException e) {
			return e;
		}
		throw new AssertionError("validation succeeded");
	}

	@Test
	public void j2CapabilitiesLandOnTheService() throws Exception {
		// Discovery runs on a new MPSService and stores the capability list on it; the expected
		// five are compared as a list, so order matters.
		MPSService fresh = httpService();
		CapabilitiesDiscoverer.discoverCapabilities(fresh, io);
		assertEquals(Arrays.asList(MPSServiceCapabilityType.SEPARATE_CREDENTIALS_VALIDATION,
				MPSServiceCapabilityType.LAUNCH_REFERENCE, MPSServiceCapabilityType.INTEGRATED_AUTHENTICATION,
				MPSServiceCapabilityType.RADE_SESSION_PROXY, MPSServiceCapabilityType.SID_ENUMERATION),
				fresh.getCapabilities());
	}

	@Test
	public void j3ListsEachUsersAppsWithDetailsIconsAndFolders() throws Exception {
		ApplistTransaction forAlice = appList(user("alice"));
		Map<String, App> apps = byName(forAlice.getAppData());
		assertEquals(new TreeSet<String>(Arrays.asList("calc", "handbook", "ledger", "notepad")), apps.keySet());
		// One of the first user's applications is counted as bad instead of listed, so four come
		// back and getNumBadApps gives 1.
		assertEquals(1, forAlice.getNumBadApps());
		// The second user gets payroll instead of ledger, so the list follows the token it was
		// asked for.
		assertEquals(new TreeSet<String>(Arrays.asList("calc", "handbook", "notepad", "payroll")),
				byName(appList(user("bob")).getAppData()).keySet());

		App notepad = apps.get("notepad");
		assertEquals("Notepad", notepad.getFriendlyName());
		assertEquals(800, notepad.getWindowWidth());
		assertEquals("rc5-128", notepad.getEncryptionLevel());
		assertEquals("FarmName", notepad.getClientCookies()[0].getName());
		Vector icons = notepad.getIconData();
		byte[] rgba = ((Icon32Bpp) icons.get(0)).getData();
		// 32 by 32 pixels at four bytes each is 4096 bytes.
		assertEquals(32 * 32 * 4, rgba.length);
		// Pixel (16,16) is number 16*32+16 = 528, and times 4 bytes it starts at byte 2112.
		int centre = (16 * 32 + 16) * 4;
		assertArrayEquals(new byte[] {(byte) 0xCC, 0x66, 0x33, (byte) 0xFF}, Arrays.copyOfRange(rgba, centre, centre + 4));
		byte[] nibbles = ((Icon4Bpp) icons.get(1)).getData();
		// At 4 bits per pixel, 1024 pixels fit in 512 bytes, two per byte, so pixel 528 sits in
		// byte 264.
		assertEquals(512, nibbles.length);
		assertEquals((byte) 0x99, nibbles[(16 * 32 + 16) / 2]);
		// getIcon returns data equal to the second, 4-bit, icon in the list.
		assertArrayEquals(nibbles, ((Icon4Bpp) notepad.getIcon()).getData());
		// The same FileType object is found by extension and by MIME type, so the two lookups
		// share one entry.
		FileType text = notepad.getFileTypeByExtension("log");
		assertEquals("Text document", text.getName());
		assertTrue(text.isDefault());
		assertFalse(text.getOverwrite());
		assertSame(text, notepad.getFileTypeByMimeType("text/plain"));
		assertEquals("http://intranet.pelvaro.test/handbook", apps.get("handbook").getContentAdr());

		// Built with true, the list is walked as folders: the root holds Accessories then Office,
		// and nextFolder gives null after the last one.
		AppEnumerator folders = new AppDataList(forAlice.getAppData(), true).getAppEnumerator();
		assertEquals("Accessories", folders.nextFolder(""));
		assertEquals("Office", folders.nextFolder(""));
		assertNull(folders.nextFolder(""));
		assertEquals("Calculator", folders.nextApp("Accessories").getFriendlyName());
		assertEquals("Notepad", folders.nextApp("Accessories").getFriendlyName());
		// The flat count from the root covers all four applications across both folders.
		assertEquals(4, folders.getNumAppsFlat(""));
	}

	/**
	 * Asks for all attributes and two raw icons, the second argument 32 then 4, which match the
	 * Icon32Bpp and Icon4Bpp entries the test reads at index 0 and 1.
	 */
	private static ApplistTransaction appList(AccessToken token) throws Exception {
		ApplistTransaction t = new ApplistTransaction(io, token, mps);
		t.setServerType("win32");
		t.addClientType("ica30");
		t.addClientType("content");
		t.addDesiredAttribute("all");
		t.addDesiredIconData("32", "32", "raw");
		t.addDesiredIconData("32", "4", "raw");
		t.Transact();
		return t;
	}

	/**
	 * Keys each App by its application name; if two shared a name, the later one would replace the
	 * earlier.
	 */
	private static Map<String, App> byName(Vector apps) {
		Map<String, App> map = new HashMap<String, App>();
		for (Object o : apps) {
			map.put(((App) o).getAppName(), (App) o);
		}
		return map;
	}

	@Test
	public void j4ResolvesAddressesAndSessionRedirects() throws Exception {
		// Reads the server's load first, so the test can show that one address request adds
		// exactly one.
		int launches = farm().getServer("ALPHA").getLoad();
		AddressTransaction byName = address("notepad", AddressType.DNS);
		byName.Transact();
		assertEquals("alpha.pelvaro.test", byName.getServerAddress());
		assertSame(AddressType.DNS, byName.getServerAddressType());
		// Besides the server, the reply carries a relay address with a port and a CGP address as
		// IPv4 with a port, each with its own type.
		assertEquals("relay.pelvaro.test:443", byName.getSSLRelayAddress());
		assertSame(AddressType.DNS_PORT, byName.getSSLRelayAddressType());
		assertEquals("127.0.0.11:2598", byName.getCGPAddress());
		assertSame(AddressType.IPv4_PORT, byName.getCGPAddressType());
		// The ticket tag is what the ticket and launch-reference jobs pass on to their own
		// requests.
		assertNotNull(byName.getTicketTag());
		assertEquals(launches + 1, farm().getServer("ALPHA").getLoad());

		// alice's session 7 runs on BETA
		AddressTransaction redirect = address("calc", AddressType.IPv4);
		// Naming host BETA by name and session 7 resolves to that host's IPv4 address instead of
		// the one the plain request gets, and this reply carries no relay address.
		redirect.setHostId("BETA");
		redirect.setHostIdType("name");
		redirect.setSessionId("7");
		redirect.Transact();
		assertEquals("127.0.0.12", redirect.getServerAddress());
		assertSame(AddressType.IPv4, redirect.getServerAddressType());
		assertNull(redirect.getSSLRelayAddress());
	}

	@Test
	public void j4RetryRequiredWhenTheServersAreFull() throws Exception {
		// Unlike address(), this request sets no client name; the first attempt for payroll fails
		// with RetryRequired.
		AddressTransaction first = new AddressTransaction(io, mps, AddressType.IPv4.toString());
		first.setNameToResolve("payroll");
		first.setAccessToken(user("bob"));
		String key = null;
		try {
			first.Transact();
			fail("payroll's only server is full");
		} catch (TransactionStatusException e) {
			assertEquals("RetryRequired", e.getErrorId());
			// The retry error carries a delay hint of 3, a reason and a key as properties; the key
			// is passed to the second request.
			assertEquals(Integer.valueOf(3), e.getProperty("RetryDelayHint"));
			assertEquals("servers-busy", e.getProperty("RetryReason"));
			key = (String) e.getProperty("RetryKey");
		}
		AddressTransaction retry = new AddressTransaction(io, mps, AddressType.IPv4.toString());
		retry.setNameToResolve("payroll");
		retry.setAccessToken(user("bob"));
		// With the key set, the same request now resolves to 127.0.0.12.
		retry.setRetryKey(key);
		retry.Transact();
		assertEquals("127.0.0.12", retry.getServerAddress());
	}

	@Test
	public void j5IssuesTicketsForATicketTag() throws Exception {
		AddressTransaction address = address("notepad", AddressType.IPv4);
		address.Transact();
		TicketTransaction ticket = new TicketTransaction(io, mps);
		ticket.setAccessToken(user("alice"));
		ticket.setTicketTag(address.getTicketTag());
		ticket.Transact();
		// The ticket string is 32 characters long and names the requesting user's account.
		assertEquals(32, ticket.getTicket().getTicket().length());
		assertEquals("alice", ticket.getTicket().getAccountIdentity().getAccount());

		TicketTransaction noTag = new TicketTransaction(io, mps);
		noTag.setAccessToken(user("alice"));
		// The request count is read first to show that a missing tag is caught before anything is
		// sent: the error is an InternalException, not a service error, and the count is
		// unchanged.
		int requests = service.getRequestCount();
		try {
			noTag.Transact();
			fail("no ticket tag");
		} catch (InternalException e) {
			assertEquals("NoTicketTag", e.getErrorId());
		}
		assertEquals(requests, service.getRequestCount());
	}

	@Test
	public void j6IssuesLaunchReferencesForIcaAndRade() throws Exception {
		AddressTransaction address = address("notepad", AddressType.IPv4);
		address.Transact();
		LaunchReferenceTransaction ica = launchReference(address.getTicketTag(), "ICA");
		LaunchReferenceTransaction rade = launchReference(address.getTicketTag(), "RADE");
		assertNotNull(ica.getLaunchReference());
		assertNotNull(rade.getLaunchReference());
		// Two launch types for the same tag give two different references.
		assertNotEquals(ica.getLaunchReference(), rade.getLaunchReference());
	}

	private static LaunchReferenceTransaction launchReference(String tag, String type) throws Exception {
		LaunchReferenceTransaction t = new LaunchReferenceTransaction(io, mps);
		t.setAccessToken(user("alice"));
		t.setTicketTag(tag);
		t.setLaunchType(type);
		t.Transact();
		return t;
	}

	@Test
	public void j7ListsSessionsToReconnect() throws Exception {
		// With active sessions included and matched by client name, two sessions come back:
		// session 3 on host ALPHA, named by host name, then session 7. Without active ones only
		// one remains, so one of the two is active.
		Vector all = reconnect("alice", "WS-ALICE", true, true);
		assertEquals(2, all.size());
		App disconnected = (App) all.get(0);
		assertEquals("notepad", disconnected.getAppName());
		assertEquals("ALPHA", disconnected.getHostId());
		assertEquals("name", disconnected.getHostIdType());
		assertEquals("3", disconnected.getSessionId());
		assertEquals("7", ((App) all.get(1)).getSessionId());
		assertEquals(1, reconnect("alice", "WS-ALICE", false, true).size());
	}

	@Test
	public void j8DisconnectsTheClientsSessions() throws Exception {
		// Before the disconnect, none of the second user's sessions on this client are listed as
		// disconnected; after it, two are.
		assertEquals(0, reconnect("bob", "WS-BOB", false, true).size());
		new DisconnectTransaction(io, mps, user("bob"), "WS-BOB", "ica30", "win32", true).Transact();
		assertEquals(2, reconnect("bob", "WS-BOB", false, true).size());
	}

	@Test
	public void j9LogsOffTheDevicesSessions() throws Exception {
		// This listing includes active sessions and passes byClientName false; logoff ends both
		// sessions, so none remain.
		assertEquals(2, reconnect("bob", "bob-tablet", true, false).size());
		new LogoffTransaction(io, mps, user("bob"), "bob-tablet", "ica30", "win32", false).Transact();
		assertEquals(0, reconnect("bob", "bob-tablet", true, false).size());
	}

	private static Vector reconnect(String name, String client, boolean withActive, boolean byClientName)
			throws Exception {
		ReconnectTransaction t = new ReconnectTransaction(io, mps, user(name), client, "ica30", "win32", withActive,
				byClientName);
		t.Transact();
		// Every reconnect in these jobs must come back without the partial-failure flag.
		assertFalse(t.getWorkspaceControlPartialFailure());
		return t.getReconnectAppData();
	}

	private static AddressTransaction address(String app, AddressType type) throws Exception {
		AddressTransaction t = new AddressTransaction(io, mps, type.toString());
		t.setNameToResolve(app);
		t.setAccessToken(user("alice"));
		t.setClientName("WS-ALICE");
		return t;
	}

	@Test
	public void j16CarriesTheExchangeOverHttps() throws Exception {
		// Sets up client trust through StubKeys before the HTTPS connection is made.
		StubKeys.trustForClients();
		MPSService secure = new MPSService(new MPSConnectionConfig("https", "127.0.0.1", service.getHttpsPort()));
		ValidateCredentialsTransaction t = new ValidateCredentialsTransaction(io, user("alice"), secure);
		t.Transact();
		assertEquals(5, t.getDaysUntilPasswordExpiry());
	}

	@Test
	public void j16PooledSocketIsReused() throws Exception {
		// Uses a separate IOConfig with settings that differ from io, so its connection can be
		// reused. The two validations must share one connection, raising the service's count by
		// one, and finally disposes the config.
		IOConfig pooled = new IOConfig(5000, 3, true, 0, new StaticEnvironmentAdaptor());
		try {
			int connections = service.getConnectionCount();
			new ValidateCredentialsTransaction(pooled, user("alice"), mps).Transact();
			new ValidateCredentialsTransaction(pooled, user("bob"), mps).Transact();
			assertEquals(connections + 1, service.getConnectionCount());
		} finally {
			pooled.dispose();
		}
	}

	@Test
	public void j16RefusedConnection() throws Exception {
		// Binds a free loopback port, records it and closes the socket, so nothing listens there
		// when the request is made.
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		try {
			new ValidateCredentialsTransaction(io, user("alice"),
					new MPSService(new MPSConnectionConfig("http", "127.0.0.1", port))).Transact();
			fail("nothing listens on port " + port);
		} catch (WireException e) {
			// The refused connect surfaces as a WireException with the ConnectionRefused id.
			assertEquals("ConnectionRefused", e.getErrorId());
		}
	}
}
