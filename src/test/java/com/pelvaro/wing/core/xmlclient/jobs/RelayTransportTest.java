/*
 * Checks that a capabilities transaction set up for the "ssl" transport reaches the XML service
 * through the SSL relay. It also checks that a failure on either hop surfaces as a WireException
 * with its own id. The relay starts once per class on a free port, while the service and the
 * shared io come from StandInTestBase. Each call builds a new MPSService that names the service
 * port and the relay port separately, so either hop can be aimed at a closed port.
 */
package com.pelvaro.wing.core.xmlclient.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.stubs.StubKeys;
import com.pelvaro.stubs.relay.SslRelayStub;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.CapabilitiesTransaction;
import com.pelvaro.wing.core.xmlclient.types.WireException;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J16, transport "ssl": a library transaction carried through the stand-in SSL relay to the
 * stand-in XML service.
 */
public class RelayTransportTest extends StandInTestBase {
	private static SslRelayStub relay;

	@BeforeClass
	public static void startRelay() throws Exception {
		StubKeys.trustForClients();
		relay = new SslRelayStub();
		// Port 0 lets the relay take any free port; the tests read it back with getPort().
		relay.start(0);
	}

	@AfterClass
	public static void stopRelay() {
		relay.stop();
	}

	private static CapabilitiesTransaction capabilities(IOConfig config, int servicePort, int relayPort)
			throws Exception {
		MPSService viaRelay = new MPSService(new MPSConnectionConfig("ssl", "127.0.0.1", servicePort,
				MPSConnectionConfig.DEFAULT_PN_PATH, null, false, relayPort, MPSConnectionConfig.DEFAULT_ADMIN_PATH));
		CapabilitiesTransaction t = new CapabilitiesTransaction(config, viaRelay, null);
		// Transact throws on failure, so a failing hop reaches the caller as the exception itself.
		t.Transact();
		return t;
	}

	private static int closedPort() throws Exception {
		// Binding to port 0 and closing at once gives a loopback port with nothing listening, so a
		// connect to it is refused.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Test
	public void transactionGoesThroughTheRelay() throws Exception {
		assertTrue(capabilities(io, service.getHttpPort(), relay.getPort()).getCapabilities()
				.contains("separate-credentials-validation"));

		// With pooling, the second transaction reuses the relayed connection of the first.
		IOConfig pooled = new IOConfig(5000, 1, true, 0, new StaticEnvironmentAdaptor());
		// Two pooled transactions should open exactly one connection at the service; for example,
		// a count of 4 before gives 5 after.
		int before = service.getConnectionCount();
		capabilities(pooled, service.getHttpPort(), relay.getPort());
		capabilities(pooled, service.getHttpPort(), relay.getPort());
		assertEquals(before + 1, service.getConnectionCount());
		// Disposed here because this config belongs to this test, unlike the shared io.
		pooled.dispose();
	}

	@Test
	public void relayFailuresGiveTheirIds() throws Exception {
		try {
			// With the relay port closed, the first hop fails, and this is reported as
			// ConnectionFailedSsl.
			capabilities(io, service.getHttpPort(), closedPort());
			fail("expected WireException");
		} catch (WireException e) {
			assertEquals("ConnectionFailedSsl", e.getErrorId());
		}
		try {
			// With the relay reachable but the service port closed, the relay's failure comes back
			// as SocksErrorGeneralError, and RelayConnectFailed is kept as the root cause id.
			capabilities(io, closedPort(), relay.getPort());
			fail("expected WireException");
		} catch (WireException e) {
			assertEquals("SocksErrorGeneralError", e.getErrorId());
			assertEquals("RelayConnectFailed", e.getRootCauseId());
		}
	}
}
