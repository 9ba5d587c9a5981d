/*
 * A small launcher of the project's stand-in servers, written for this project: the stand-in XML
 * service, two stand-in STAs and the stand-in SSL relay, all on 127.0.0.1, running until killed.
 */
package com.pelvaro.stubs;

import com.pelvaro.stubs.relay.SslRelayStub;
import com.pelvaro.stubs.sta.StaStub;
import com.pelvaro.stubs.xmlservice.XmlServiceStub;

import java.io.File;

/**
 * Starts every stand-in. Arguments, all optional, override the ports in this order:
 * XML service http (8080), XML service https (8443), first STA (8081), second STA (8082),
 * SSL relay (8444).
 */
public final class StandIns {
	private StandIns() {
	}

	public static void main(String[] args) throws Exception {
		int[] ports = { 8080, 8443, 8081, 8082, 8444 };
		for (int i = 0; i < args.length && i < ports.length; i++) {
			ports[i] = Integer.parseInt(args[i]);
		}

		final XmlServiceStub xml = new XmlServiceStub(new File("stubs/farm.xml"));
		xml.start(ports[0], ports[1]);
		final StaStub sta1 = new StaStub("STA01");
		sta1.start(ports[2]);
		final StaStub sta2 = new StaStub("STA02");
		sta2.start(ports[3]);
		final SslRelayStub relay = new SslRelayStub();
		relay.start(ports[4]);

		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				relay.stop();
				sta2.stop();
				sta1.stop();
				xml.stop();
			}
		}));

		System.out.println("XML service:  http://127.0.0.1:" + xml.getHttpPort() + "/scripts/wpnbr.dll");
		if (xml.getHttpsPort() > 0) {
			System.out.println("XML service:  https://127.0.0.1:" + xml.getHttpsPort() + "/scripts/wpnbr.dll");
		}
		System.out.println("STA STA01:    http://127.0.0.1:" + sta1.getPort() + "/scripts/ctxsta.dll");
		System.out.println("STA STA02:    http://127.0.0.1:" + sta2.getPort() + "/scripts/ctxsta.dll");
		System.out.println("SSL relay:    127.0.0.1:" + relay.getPort() + " (transport \"ssl\", sslRelayPort "
				+ relay.getPort() + ")");
		System.out.println("Trust store:  " + StubKeys.keyStore().getAbsolutePath() + " (PKCS12, password "
				+ StubKeys.STORE_PASSWORD + ")");
		System.out.println("Running; stop with Ctrl-C.");

		Thread.currentThread().join();
	}
}
