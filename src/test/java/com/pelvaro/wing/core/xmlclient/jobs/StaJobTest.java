/*
 * Exercises STAClientImpl ticket requests against two STA stubs on free loopback ports. Both stubs
 * start fresh before each test and stop after it. ticket() builds an STAGroup from the given URLs
 * and fixed address and credential values, then returns the formatted ticket string. The tests
 * cover the values sent in a V4 request, the fallback to V1 when V4 is refused, and failover past
 * a closed or malformed entry. They also cover rotation across live STAs in a shared pool, and the
 * exception raised when no entry works.
 */
package com.pelvaro.wing.core.xmlclient.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.authentication.tokens.UserDomainPasswordCredentials;
import com.pelvaro.stubs.sta.StaStub;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.config.STAGroup;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.STAClientImpl;
import com.pelvaro.wing.types.ServiceAddress;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J15: an STA ticket through STAClientImpl, against two stand-in STAs.
 */
public class StaJobTest {
	/**
	 * Sent as ICAAddress; its host, joined with the port 2598 given to getTicket, also forms
	 * CGPAddress.
	 */
	private static final String ICA = "10.0.0.5:1494";

	private StaStub sta1;
	private StaStub sta2;
	private STAClientImpl client;

	@Before
	public void setUp() throws Exception {
		sta1 = new StaStub("STA01");
		sta1.start(0);
		sta2 = new StaStub("STA02");
		sta2.start(0);
		StaticEnvironmentAdaptor env = new StaticEnvironmentAdaptor();
		// The 1 in IOConfig means one try per request, and pooling is off, so the request counts
		// on each stub equal the client's attempts.
		client = new STAClientImpl(new IOConfig(5000, 1, false, 0, env), env);
	}

	@After
	public void tearDown() {
		client.dispose();
		sta1.stop();
		sta2.stop();
	}

	private static String url(int port) {
		// Builds the http URL that each STA stub answers on.
		return "http://127.0.0.1:" + port + "/scripts/ctxsta.dll";
	}

	private static int closedPort() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private String ticket(boolean loadBalancing, boolean v4, String... urls) throws SourceIOException {
		// The ticket string has the form ;version;STA id;issued ticket, for example
		// ;4;STA01;<ticket> as the tests assert.
		return client.getTicket(new STAGroup(loadBalancing, Arrays.asList(urls), 60000),
				new ServiceAddress(ICA), new ServiceAddress("10.0.0.5"), new ServiceAddress("2598"), null,
				new UserDomainPasswordCredentials("alice", "CORP", "secret"), "Notepad", v4).getTicket();
	}

	@Test
	public void v4TicketCarriesItsValues() throws Exception {
		// Load balancing is off, so the first URL is used and sta2 receives no request.
		String ticket = ticket(false, true, url(sta1.getPort()), url(sta2.getPort()));

		StaStub.Issued issued = sta1.getIssued().get(0);
		// The ticket string combines the version 4, sta1's id and the ticket value that sta1
		// recorded as issued.
		assertEquals(";4;STA01;" + issued.ticket, ticket);
		assertEquals("STA-v4", issued.ticketType);
		Map<String, String> values = issued.values;
		assertEquals(ICA, values.get("ICAAddress"));
		assertEquals("10.0.0.5:2598", values.get("CGPAddress"));
		assertEquals("false", values.get("Refreshable"));
		String xData = values.get("XData");
		assertTrue(xData, xData.contains("<ServerAddress>" + ICA + "</ServerAddress><UserName>alice</UserName>"
				+ "<UserDomain>CORP</UserDomain><ApplicationName>Notepad</ApplicationName>"));
		assertEquals(0, sta2.getRequestCount());
	}

	@Test
	public void v4RefusedFallsBackToV1OnTheSameSta() throws Exception {
		// sta1 now refuses V4 requests, so the client has to fall back.
		sta1.setRefuseV4(true);
		String ticket = ticket(false, true, url(sta1.getPort()), url(sta2.getPort()));

		// sta1 sees two requests, the refused V4 and then the V1 retry, and there is no failover
		// to sta2.
		assertEquals(2, sta1.getRequestCount());
		assertEquals(0, sta2.getRequestCount());
		StaStub.Issued issued = sta1.getIssued().get(0);
		assertEquals(";1;STA01;" + issued.ticket, ticket);
		assertEquals("STA-v1", issued.ticketType);
		assertEquals(ICA, issued.data);
		assertTrue(issued.xData, issued.xData.contains("<ApplicationName>Notepad</ApplicationName>"));

		// The client asks for V1 from then on, even from an STA that would give V4.
		sta1.setRefuseV4(false);
		// Only sta1 is listed, so its second issued ticket shows which version the client now asks
		// for.
		ticket(false, true, url(sta1.getPort()));
		assertEquals("STA-v1", sta1.getIssued().get(1).ticketType);
	}

	@Test
	public void failsOverPastADownStaAndBalancesOverLiveOnes() throws Exception {
		// The first URL is a closed port, so the request moves on to sta2, and the ticket carries
		// STA02.
		String ticket = ticket(false, true, url(closedPort()), url(sta2.getPort()));
		assertEquals(";4;STA02;" + sta2.getIssued().get(0).ticket, ticket);

		// Equal groups share one pool, so successive calls move on through the STAs.
		ticket(true, true, url(sta1.getPort()), url(sta2.getPort()));
		ticket(true, true, url(sta1.getPort()), url(sta2.getPort()));
		// This is the result of the rotation: sta1 ends with 1 request and sta2 with 2 (1 + 1).
		assertEquals(1, sta1.getRequestCount());
		assertEquals(2, sta2.getRequestCount());
	}

	@Test
	public void malformedStaUrlIsSkipped() throws Exception {
		// An ftp scheme is not accepted as an STA URL, so that entry is skipped without any
		// request reaching sta1.
		String ticket = ticket(false, true, "ftp://127.0.0.1:" + sta1.getPort() + "/scripts/ctxsta.dll",
				url(sta2.getPort()));

		assertEquals(";4;STA02;" + sta2.getIssued().get(0).ticket, ticket);
		assertEquals(0, sta1.getRequestCount());
	}

	@Test
	public void noWorkingStaGivesSourceIOException() throws Exception {
		try {
			// Both entries are unusable, one a closed port and one not a URL, so getTicket throws
			// SourceIOException.
			ticket(false, true, url(closedPort()), "nonsense");
			fail("expected SourceIOException");
		} catch (SourceIOException e) {
			// expected
		}
	}
}
