/*
 * Checks the application-list and address rules on top of the shared service setup. appList builds
 * an ApplistTransaction for win32 servers with two client types and the defaults attribute,
 * optionally narrowed to given application names, and names turns its result into a list of names.
 * The folder tests wrap the result in an AppDataList and walk it with an AppEnumerator. The
 * address test runs its own one-handler HTTP server that answers every request with a fixed
 * address error, so the error's arguments can be checked.
 */
package com.pelvaro.wing.core.xmlclient.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.authentication.tokens.UserDomainPasswordCredentials;
import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.AddressTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.ApplistTransaction;
import com.pelvaro.wing.core.xmlclient.types.App;
import com.pelvaro.wing.core.xmlclient.types.AppDataList;
import com.pelvaro.wing.core.xmlclient.types.AppEnumerator;
import com.pelvaro.wing.core.xmlclient.types.AppSettings;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.xml.NFuseProtocol.NFuseProtocolMarshaller;
import com.pelvaro.xml.NFuseProtocol.ResponseAddress;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * Rules J3 and J4 rest on beyond the job tests: the application-name filter, an error carried by
 * the list reply, the flat walk of the folder tree, and the address errors that name the user and
 * the resource.
 */
public class AppsAndAddressRulesTest extends StandInTestBase {

	/**
	 * Each name added narrows the list to those applications; with none, the whole list for the
	 * token comes back.
	 */
	private static ApplistTransaction appList(UserDomainPasswordCredentials token, String... names) throws Exception {
		ApplistTransaction t = new ApplistTransaction(io, token, mps);
		t.setServerType("win32");
		t.addClientType("ica30");
		t.addClientType("content");
		t.addDesiredAttribute("defaults");
		for (String name : names) {
			t.addAppName(name);
		}
		t.Transact();
		return t;
	}

	/**
	 * Takes a raw Vector because getAppData returns one; every element is cast to App, so any
	 * other element type would throw ClassCastException.
	 */
	private static List<String> names(Vector apps) {
		List<String> list = new ArrayList<String>();
		for (Object o : apps) {
			list.add(((App) o).getAppName());
		}
		return list;
	}

	@Test
	public void j3AppNamesFilterTheListAndAReplyErrorIsThrown() throws Exception {
		// The names are asked for as ledger then calc but come back as calc then ledger, so the
		// result follows the reply's order, not the request's.
		assertEquals(Arrays.asList("calc", "ledger"), names(appList(user("alice"), "ledger", "calc").getAppData()));
		try {
			// A wrong password makes the list request itself throw the bad-credentials id, so an
			// error carried in the list reply is raised rather than giving an empty list.
			appList(new UserDomainPasswordCredentials("alice", "PELVARO", "wrong"));
			fail("wrong password");
		} catch (TransactionStatusException e) {
			assertEquals("CharlotteErrorBadCredentials", e.getErrorId());
		}
	}

	@Test
	public void j3FlatWalkOfTheRootIsNotCutShortByAnEarlierPeekAtASubfolder() throws Exception {
		// hasMoreAppsFlat on the Accessories subfolder runs first, so the walk of the root that
		// follows checks that this peek did not move the root walk's position.
		AppEnumerator tree = new AppDataList(appList(user("alice")).getAppData(), true).getAppEnumerator();
		assertTrue(tree.hasMoreAppsFlat("Accessories"));
		List<String> seen = new ArrayList<String>();
		// The cap of 10 ends the loop even if nextAppFlat kept returning applications. The
		// expected walk is the two Accessories apps, then the other two, four in all.
		for (App a = tree.nextAppFlat(""); a != null && seen.size() < 10; a = tree.nextAppFlat("")) {
			seen.add(a.getFriendlyName());
		}
		assertEquals(Arrays.asList("Calculator", "Notepad", "Ledger", "Staff Handbook"), seen);
	}

	@Test
	public void j3SettingsAppliedLaterKeepTheFolderAndStartMenuTheyDoNotSet() throws Exception {
		App notepad = (App) appList(user("alice"), "notepad").getAppData().get(0);
		AppSettings desktopOnly = new AppSettings();
		desktopOnly.setDesktop(false);
		// Applies settings that set only desktop, then settings that set only description; the
		// folder and start-menu values from the list reply must survive both, so fields an
		// AppSettings leaves unset do not overwrite the application's values.
		notepad.applySettings(desktopOnly);
		assertEquals("Accessories", notepad.getSettings().getFolder());
		AppSettings descriptionOnly = new AppSettings();
		descriptionOnly.setDescription("Edit notes");
		notepad.applySettings(descriptionOnly);
		assertTrue(notepad.getSettings().getStartmenu());
		assertEquals("Edit notes", notepad.getSettings().getDescription());
	}

	@Test
	public void j4WorkstationErrorsNameTheUserAndTheFriendlyNameElseTheRequestedName() throws Exception {
		ResponseAddress reply = new ResponseAddress();
		reply.ErrorId = "no-available-workstation";
		// Marshals a ResponseAddress carrying only an error id; it is encoded once and served
		// unchanged for every request.
		final byte[] body = new NFuseProtocolMarshaller(5, 0).MarshallMessageUTF8(reply).getBytes("UTF-8");
		// Port 0 lets the system choose a free port, which is read back through getAddress when
		// the MPSService is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				// Reads the whole request body before replying, so the reply goes out only after
				// the full request has arrived.
				while (x.getRequestBody().read() >= 0) {
				}
				x.getResponseHeaders().set("Content-Type", "text/xml");
				// Passing the body's length makes the server send a fixed Content-Length instead
				// of chunking the reply.
				x.sendResponseHeaders(200, body.length);
				x.getResponseBody().write(body);
				x.close();
			}
		});
		server.start();
		try {
			MPSService desks = new MPSService(new MPSConnectionConfig("http", "127.0.0.1", server.getAddress().getPort()));
			// With a friendly name, the error arguments are the domain-qualified user and that
			// name; with null, the second argument falls back to desk-7, the name being resolved.
			assertArrayEquals(new Object[] {"PELVARO\\alice", "Design Desk"}, workstationError(desks, "Design Desk"));
			assertArrayEquals(new Object[] {"PELVARO\\alice", "desk-7"}, workstationError(desks, null));
		} finally {
			// stop(0) shuts the server down at once, and the finally block makes that happen even
			// when an assertion failed.
			server.stop(0);
		}
	}

	/**
	 * Runs an address request for desk-7 as the test user and returns the arguments of the
	 * no-available-workstation error; success or a different error id fails the test.
	 */
	private static Object[] workstationError(MPSService desks, String friendlyName) throws Exception {
		AddressTransaction t = new AddressTransaction(io, desks, "dot");
		t.setNameToResolve("desk-7");
		t.setResourceFriendlyName(friendlyName);
		t.setAccessToken(user("alice"));
		try {
			t.Transact();
		} catch (TransactionStatusException e) {
			assertEquals("NoAvailableWorkstation", e.getErrorId());
			return e.getErrorArguments();
		}
		throw new AssertionError("no error");
	}
}
