/*
 * Runs the admin, configuration and RADE jobs end to end. Each test builds a transaction on the
 * shared io and mps from StandInTestBase, calls Transact, then reads results from the transaction
 * or checks the service's state through farm(). The configuration jobs first register a component
 * instance through register, because a request for an unregistered id fails with NotRegistered.
 * Failures are read as the error id of a TransactionStatusException, through transactFails.
 */
package com.pelvaro.wing.core.xmlclient.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.authentication.tokens.UserDomainPasswordCredentials;
import com.pelvaro.stubs.xmlservice.Farm;
import com.pelvaro.wing.core.xmlclient.transactions.ParsedTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.admin.ChangePasswordTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.config.ChunkIdsTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.config.ConfigurationTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.config.RegistrationTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.ValidateCredentialsTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.rade.GenericRadeTransaction;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.xml.RadeProtocol.RequestProbe;
import com.pelvaro.xml.rt.XmlMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/**
 * Jobs J10-J14 (admin, configuration and RADE protocols) run as a caller joins the library's
 * classes, against the stand-in XML service. Only j10 changes a user (alice).
 */
public class AdminConfigRadeJobsTest extends StandInTestBase {

	@Test
	public void j10ChangesPasswordAndServiceThenAcceptsOnlyTheNewOne() throws Exception {
		// Changes the password through the service; the checks that follow validate both the new
		// and the old password to show which one is now accepted.
		new ChangePasswordTransaction(io, user("alice"), "Alice-pw-1", "Alice-new-pw-7", mps.getConnectionConfig()).Transact();

		ValidateCredentialsTransaction renewed = new ValidateCredentialsTransaction(io,
				new UserDomainPasswordCredentials("alice", "PELVARO", "Alice-new-pw-7"), mps);
		renewed.Transact();
		// The new password validates and reports 90 days to expiry, while the old one now fails
		// with the bad-credentials id.
		assertEquals(90, renewed.getDaysUntilPasswordExpiry());
		assertEquals("CharlotteErrorBadCredentials", transactFails(new ValidateCredentialsTransaction(io,
				new UserDomainPasswordCredentials("alice", "PELVARO", "Alice-pw-1"), mps)));

		// the old password the service checks is the token's
		assertEquals("ChangePasswordOldInvalid", transactFails(new ChangePasswordTransaction(io,
				new UserDomainPasswordCredentials("alice", "PELVARO", "Alice-pw-1"), "Alice-pw-1", "Alice-newer-8",
				mps.getConnectionConfig())));
		// A five-character new password is refused with its own error id. The stored password
		// afterwards is still the one from the first change, so neither failed change took effect.
		assertEquals("ChangePasswordNewInvalid", transactFails(new ChangePasswordTransaction(io,
				user("alice"), "Alice-new-pw-7", "short", mps.getConnectionConfig())));
		assertEquals("Alice-new-pw-7", farm().getUser("alice").getPassword());
	}

	@Test
	public void j11RegistersComponentWithItsNameValuePairs() throws Exception {
		// The value holding spaces and an ampersand checks that name-value pairs survive XML
		// escaping and come back equal in the component's stored registration info.
		Map<String, String> info = new HashMap<String, String>();
		info.put("site", "east");
		info.put("role", "gateway & portal");
		register("portal-11", info);

		Farm.Component c = farm().getComponent("portal-11");
		// register always sends version 2.1, so that is the version the service stores.
		assertEquals("2.1", c.getVersion());
		assertEquals(info, c.getRegInfo());
	}

	@Test
	public void j12ListsChunkIdsOfRegisteredComponentOnly() throws Exception {
		register("portal-12", null);
		ChunkIdsTransaction ids = chunkIds("portal-12");
		ids.Transact();
		// A registered instance gets the three chunk ids the service holds, in exactly this order.
		assertArrayEquals(new String[] {"branding", "logon", "session-limits"}, ids.getChunkIds());

		ChunkIdsTransaction unknown = chunkIds("portal-unregistered");
		// An unregistered id fails with NotRegistered and leaves getChunkIds null rather than an
		// empty array.
		assertEquals("NotRegistered", transactFails(unknown));
		assertNull(unknown.getChunkIds());
	}

	@Test
	public void j13FetchesChunksAndNamesUnavailableOnes() throws Exception {
		register("portal-13", null);
		ConfigurationTransaction t = new ConfigurationTransaction(io, "http", "127.0.0.1", service.getHttpPort(), "127.0.0.1", 443);
		t.setComponentInstanceId("portal-13");
		t.setComponentVersion("2.1");
		// Asks for two chunks the service has and one it lacks. The result splits them: the known
		// two go into getConfigurations as id to content, and the missing one into
		// getUnavailableChunks, without the request failing.
		t.setConfigurationChunkIds(new HashSet<String>(Arrays.asList("branding", "session-limits", "colours")));
		t.Transact();

		Map<String, String> expected = new HashMap<String, String>();
		expected.put("branding", "Title=Pelvaro Apps");
		expected.put("session-limits", "MaxSessions=2;IdleMinutes=30");
		assertEquals(expected, t.getConfigurations());
		assertEquals(Collections.singleton("colours"), t.getUnavailableChunks());
	}

	@Test
	public void j14ForwardsRadeMessageAndKeepsFirstReply() throws Exception {
		// The note holds angle brackets and an ampersand, so an equal echoed value shows the text
		// was escaped on the way out and unescaped on the way back.
		RequestProbe probe = new RequestProbe();
		probe.id = "probe-14";
		probe.Note = "launch <payroll> & report";
		GenericRadeTransaction t = new GenericRadeTransaction(io, mps, probe);
		t.Transact();

		// The reply comes back as a RequestProbe with the same id and note, so the message type
		// and its fields survive the round trip.
		XmlMessage reply = t.getResponseMessage();
		assertTrue(reply instanceof RequestProbe);
		assertEquals("probe-14", ((RequestProbe) reply).id);
		assertEquals("launch <payroll> & report", ((RequestProbe) reply).Note);
	}

	/**
	 * Registers a component instance at version 2.1; a null info map is passed on as is, for tests
	 * that need no registration data.
	 */
	private static void register(String id, Map<String, String> info) throws Exception {
		RegistrationTransaction t = new RegistrationTransaction(io, "http", "127.0.0.1", service.getHttpPort(), "127.0.0.1", 443);
		t.setComponentInstanceId(id);
		t.setComponentVersion("2.1");
		t.setComponentRegInfo(info);
		t.Transact();
	}

	/**
	 * Builds the request without running it, so the caller can either Transact it or hand it to
	 * transactFails.
	 */
	private static ChunkIdsTransaction chunkIds(String id) throws Exception {
		ChunkIdsTransaction t = new ChunkIdsTransaction(io, "http", "127.0.0.1", service.getHttpPort(), "127.0.0.1", 443);
		t.setComponentInstanceId(id);
		t.setComponentVersion("2.1");
		return t;
	}

	/** Runs the transaction, which must fail with a TransactionStatusException; gives its id. */
	private static String transactFails(ParsedTransaction t) throws Exception {
		// The return null after fail only satisfies Java's rule that the method must return, since
		// fail always throws.
		try {
			t.Transact();
		} catch (TransactionStatusException e) {
			return e.getErrorId();
		}
		fail("no TransactionStatusException");
		return null;
	}
}
