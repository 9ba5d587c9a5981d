package com.pelvaro.wing.core.xmlclient.jobs;

import com.pelvaro.authentication.tokens.UserDomainPasswordCredentials;
import com.pelvaro.stubs.xmlservice.Farm;
import com.pelvaro.stubs.xmlservice.XmlServiceStub;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the stand-in XML service once a test class, on free loopback ports (http and https),
 * with the farm freshly loaded from stubs/farm.xml, and gives the caller's pieces: an IOConfig
 * (5 s timeout, 3 tries, no socket pooling) and an MPSService for http.
 */
public abstract class StandInTestBase {
	protected static XmlServiceStub service;
	protected static IOConfig io;
	protected static MPSService mps;

	@BeforeClass
	public static void startXmlService() throws Exception {
		service = new XmlServiceStub(new File("stubs/farm.xml"));
		service.start(0, 0);
		io = new IOConfig(5000, 3, false, 0, new StaticEnvironmentAdaptor());
		mps = httpService();
	}

	@AfterClass
	public static void stopXmlService() {
		if (io != null) {
			io.dispose();
			io = null;
		}
		if (service != null) {
			service.stop();
			service = null;
		}
	}

	/** A new MPSService for the stand-in over http (no capabilities discovered yet). */
	protected static MPSService httpService() {
		return new MPSService(new MPSConnectionConfig("http", "127.0.0.1", service.getHttpPort()));
	}

	/** The farm as the service holds it. */
	protected static Farm farm() {
		return service.getFarm();
	}

	/** Credentials of a farm user, with the password the farm holds now. */
	protected static UserDomainPasswordCredentials user(String name) {
		Farm.User u = farm().getUser(name);
		return new UserDomainPasswordCredentials(u.getName(), u.getDomain(), u.getPassword());
	}
}
