/*
 * Stand-in support, written for this project: the throwaway key pair of the stand-in servers
 * (XML service over https, SSL relay). It is made with the JDK's keytool on first use, under
 * target/, and never committed. Clients trust it through the standard javax.net.ssl.trustStore
 * settings, which trustForClients() sets when the caller has not set them.
 */
package com.pelvaro.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubKeys {
	public static final String STORE_PASSWORD = "standin";
	private static final File STORE = new File("target", "standin-keys.p12");

	private StubKeys() {
	}

	/** The PKCS12 key store holding the stand-ins' key pair and certificate; made when missing. */
	public static synchronized File keyStore() throws IOException {
		if (STORE.isFile()) {
			return STORE;
		}
		STORE.getAbsoluteFile().getParentFile().mkdirs();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "365", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", STORE.getAbsolutePath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		InputStream out = p.getInputStream();
		while (out.read() != -1) {
			// drain keytool's output
		}
		try {
			if (p.waitFor() != 0 || !STORE.isFile()) {
				throw new IOException("keytool could not make " + STORE);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return STORE;
	}

	/** A TLS server context holding the stand-ins' key pair. */
	public static SSLContext serverContext() throws IOException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(keyStore());
			try {
				ks.load(in, STORE_PASSWORD.toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, STORE_PASSWORD.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Points this process's default trust store at the stand-ins' certificate, unless the caller
	 * has set one. Must run before the first TLS connection of the process.
	 */
	public static void trustForClients() throws IOException {
		if (System.getProperty("javax.net.ssl.trustStore") == null) {
			System.setProperty("javax.net.ssl.trustStore", keyStore().getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}
	}
}
