/*
 * A small stand-in XML service, written for this project from the library's transactions. It
 * serves the NFuse protocol (/scripts/wpnbr.dll), the admin protocol
 * (/scripts/ctxadmin/ctxadmin.dll), the configuration protocol (/scripts/ctxconfproxy.dll) and the
 * RADE protocol (/scripts/radexml.dll) over http and https on 127.0.0.1 only, reading and writing
 * the messages with the library's own marshallers, and answers from the farm in stubs/farm.xml.
 */
package com.pelvaro.stubs.xmlservice;

import com.pelvaro.stubs.StubKeys;
import com.pelvaro.wing.core.xmlclient.transactions.NFuseDtd;
import com.pelvaro.xml.AdminProtocol.AdminProtocolMarshaller;
import com.pelvaro.xml.AdminProtocol.ErrorId;
import com.pelvaro.xml.AdminProtocol.RequestChangePassword;
import com.pelvaro.xml.AdminProtocol.ResponseChangePassword;
import com.pelvaro.xml.ConfigProtocol.ChunkUnavailable;
import com.pelvaro.xml.ConfigProtocol.ConfigProtocolMarshaller;
import com.pelvaro.xml.ConfigProtocol.ConfigurationChunk;
import com.pelvaro.xml.ConfigProtocol.RequestChunkIds;
import com.pelvaro.xml.ConfigProtocol.RequestConfiguration;
import com.pelvaro.xml.ConfigProtocol.RequestRegistration;
import com.pelvaro.xml.ConfigProtocol.ResponseChunkIds;
import com.pelvaro.xml.ConfigProtocol.ResponseConfiguration;
import com.pelvaro.xml.ConfigProtocol.ResponseRegistration;
import com.pelvaro.xml.NFuseProtocol.NFuseProtocolMarshaller;
import com.pelvaro.xml.RadeProtocol.RadeProtocolMarshaller;
import com.pelvaro.xml.rt.XmlMarshall;
import com.pelvaro.xml.rt.XmlMessage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The XML service. Replies are text/xml with a Content-Length, and connections are kept alive.
 * A request that cannot be read gets the protocol's parser-error id (RADE: HTTP 400); a request
 * the path does not serve gets bad-request; a method other than POST gets HTTP 405.
 */
public class XmlServiceStub {
	public static final String NFUSE_PATH = "/scripts/wpnbr.dll";
	public static final String ADMIN_PATH = "/scripts/ctxadmin/ctxadmin.dll";
	public static final String CONFIG_PATH = "/scripts/ctxconfproxy.dll";
	public static final String RADE_PATH = "/scripts/radexml.dll";

	private static final int NFUSE = 0;
	private static final int ADMIN = 1;
	private static final int CONFIG = 2;
	private static final int RADE = 3;

	private final Farm farm;
	private final NFuseService nfuse;
	private final SecureRandom random = new SecureRandom();
	private final Set<String> connections = Collections.synchronizedSet(new HashSet<String>());
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService executor;

	/** Loads the farm from its data file. */
	public XmlServiceStub(File farmFile) throws IOException {
		farm = new Farm(farmFile);
		nfuse = new NFuseService(farm, this);
	}

	/**
	 * Listens on 127.0.0.1: http on httpPort, https (the stand-ins' key, StubKeys) on httpsPort;
	 * 0 picks a free port, an httpsPort below 0 serves no https.
	 */
	public synchronized void start(int httpPort, int httpsPort) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "xml-service-stand-in");
				t.setDaemon(true);
				return t;
			}
		});
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		addContexts(http);
		http.setExecutor(executor);
		if (httpsPort >= 0) {
			https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(StubKeys.serverContext()));
			addContexts(https);
			https.setExecutor(executor);
		}
		http.start();
		if (https != null) {
			https.start();
		}
	}

	public synchronized int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** The https port, or -1 when no https is served. */
	public synchronized int getHttpsPort() {
		return (https == null) ? -1 : https.getAddress().getPort();
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
		if (https != null) {
			https.stop(0);
			https = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/** The farm, with what the service changed in it. */
	public Farm getFarm() {
		return farm;
	}

	/** The number of requests read so far, on every path. */
	public int getRequestCount() {
		return requests.get();
	}

	/** The number of different client connections (remote address and port) requests came on. */
	public int getConnectionCount() {
		return connections.size();
	}

	/** A fresh random id (ticket tags, tickets, launch references, retry keys): 32 hex digits. */
	String fresh() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	private void addContexts(HttpServer server) {
		server.createContext(NFUSE_PATH, new Handler(NFUSE));
		server.createContext(ADMIN_PATH, new Handler(ADMIN));
		server.createContext(CONFIG_PATH, new Handler(CONFIG));
		server.createContext(RADE_PATH, new Handler(RADE));
	}

	private class Handler implements HttpHandler {
		private final int protocol;

		Handler(int protocol) {
			this.protocol = protocol;
		}

		public void handle(HttpExchange exchange) throws IOException {
			try {
				if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
					exchange.sendResponseHeaders(405, -1);
					return;
				}
				byte[] body = readAll(exchange.getRequestBody());
				connections.add(String.valueOf(exchange.getRemoteAddress()));
				requests.incrementAndGet();
				XmlMarshall marshaller = marshaller(protocol);
				XmlMessage request = marshaller.MessageDataReceived(new ByteArrayInputStream(body));
				XmlMessage reply = answer(protocol, request);
				if (reply == null) {
					exchange.sendResponseHeaders(400, -1);
					return;
				}
				byte[] out = marshaller.MarshallMessageUTF8(reply).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml");
				exchange.sendResponseHeaders(200, out.length);
				OutputStream os = exchange.getResponseBody();
				os.write(out);
				os.close();
			} finally {
				exchange.close();
			}
		}
	}

	private static XmlMarshall marshaller(int protocol) {
		switch (protocol) {
		case NFUSE:
			return new NFuseProtocolMarshaller(new Integer(5), new Integer(0));
		case ADMIN:
			return new AdminProtocolMarshaller(new Integer(5), new Integer(0));
		case CONFIG:
			return new ConfigProtocolMarshaller(new Integer(1), new Integer(0));
		default:
			return new RadeProtocolMarshaller(new Integer(1), new Integer(0));
		}
	}

	private XmlMessage answer(int protocol, XmlMessage request) {
		switch (protocol) {
		case NFUSE:
			return nfuse.answer(request);
		case ADMIN:
			if (request instanceof RequestChangePassword) {
				return changePassword((RequestChangePassword) request);
			}
			com.pelvaro.xml.AdminProtocol.ResponseError adminError = new com.pelvaro.xml.AdminProtocol.ResponseError();
			adminError.ErrorId = new ErrorId();
			adminError.ErrorId.ErrorId = (request == null) ? NFuseDtd.ErrorId_parser_error : NFuseDtd.ErrorId_bad_request;
			return adminError;
		case CONFIG:
			return configuration(request);
		default:
			// RADE: the message received goes back as it came
			return request;
		}
	}

	// ---- admin protocol

	/**
	 * Checks the SHA-1 hash (base64) over the UTF-16LE bytes of user name, domain, old and new
	 * password, then the old password and the password policy, and stores the new password.
	 */
	private XmlMessage changePassword(RequestChangePassword r) {
		ResponseChangePassword resp = new ResponseChangePassword();
		String domain = (r.Domain == null || r.Domain.Domain == null) ? "" : r.Domain.Domain;
		if (r.UserName == null || r.OldPassword == null || r.NewPassword == null || r.Hash == null
				|| !"SHA-1".equalsIgnoreCase(r.Hash.type)
				|| !sha1(r.UserName + domain + r.OldPassword + r.NewPassword).equals(r.Hash.Hash)) {
			resp.ErrorId = "failed-consistency-check";
			return resp;
		}
		synchronized (farm) {
			Farm.User user = NFuseService.findUser(farm, r.UserName, domain);
			if (user == null || !r.OldPassword.equals(user.password)) {
				resp.ErrorId = "old-password-invalid";
			} else if (r.NewPassword.length() < farm.policyNumber("minPasswordLength")
					|| r.NewPassword.equals(r.OldPassword)) {
				resp.ErrorId = "new-password-invalid";
			} else if ("locked".equals(user.state) || "disabled".equals(user.state)) {
				resp.ErrorId = "operation-failed";
			} else {
				user.password = r.NewPassword;
				user.state = "ok";
				user.daysUntilExpiry = farm.policyNumber("newPasswordDays");
			}
		}
		return resp;
	}

	private static String sha1(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return Base64.getEncoder().encodeToString(md.digest(text.getBytes(StandardCharsets.UTF_16LE)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	// ---- configuration protocol

	private XmlMessage configuration(XmlMessage request) {
		synchronized (farm) {
			if (request instanceof RequestRegistration) {
				RequestRegistration r = (RequestRegistration) request;
				ResponseRegistration resp = new ResponseRegistration();
				if (r.ComponentInstanceId == null) {
					resp.ErrorId = NFuseDtd.ErrorId_bad_request;
					return resp;
				}
				Map<String, String> info = new LinkedHashMap<String, String>();
				if (r.ComponentRegInfo != null) {
					for (int i = 0; i < r.ComponentRegInfo.length; i++) {
						info.put(r.ComponentRegInfo[i].key, r.ComponentRegInfo[i].ComponentRegInfo);
					}
				}
				farm.components.put(r.ComponentInstanceId,
						new Farm.Component(r.ComponentInstanceId, r.ComponentVersion, info));
				return resp;
			} else if (request instanceof RequestChunkIds) {
				RequestChunkIds r = (RequestChunkIds) request;
				ResponseChunkIds resp = new ResponseChunkIds();
				if (farm.components.get(r.ComponentInstanceId) == null) {
					resp.NotRegistered = "";
				} else {
					resp.ConfigurationChunkId = farm.chunks.keySet().toArray(new String[farm.chunks.size()]);
				}
				return resp;
			} else if (request instanceof RequestConfiguration) {
				RequestConfiguration r = (RequestConfiguration) request;
				ResponseConfiguration resp = new ResponseConfiguration();
				if (farm.components.get(r.ComponentInstanceId) == null) {
					resp.NotRegistered = "";
					return resp;
				}
				String[] ids = (r.ConfigurationChunkId == null)
						? farm.chunks.keySet().toArray(new String[farm.chunks.size()]) : r.ConfigurationChunkId;
				List<ConfigurationChunk> found = new ArrayList<ConfigurationChunk>();
				List<ChunkUnavailable> missing = new ArrayList<ChunkUnavailable>();
				for (int i = 0; i < ids.length; i++) {
					if (farm.chunks.containsKey(ids[i])) {
						ConfigurationChunk c = new ConfigurationChunk();
						c.id = ids[i];
						c.ConfigurationChunk = farm.chunks.get(ids[i]);
						found.add(c);
					} else {
						ChunkUnavailable u = new ChunkUnavailable();
						u.id = ids[i];
						missing.add(u);
					}
				}
				resp.ConfigurationChunk = found.toArray(new ConfigurationChunk[found.size()]);
				resp.ChunkUnavailable = missing.toArray(new ChunkUnavailable[missing.size()]);
				return resp;
			}
			com.pelvaro.xml.ConfigProtocol.ResponseError error = new com.pelvaro.xml.ConfigProtocol.ResponseError();
			error.ErrorId = (request == null) ? NFuseDtd.ErrorId_parser_error : NFuseDtd.ErrorId_bad_request;
			return error;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
