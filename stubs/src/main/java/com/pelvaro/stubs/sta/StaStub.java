/*
 * A small stand-in Session Ticket Authority server, written for this project from the library's
 * STA client (STAClientImpl, STATicketTransaction). It answers the STA protocol over plain HTTP
 * on 127.0.0.1 and remembers what each ticket was issued for, so a test can look at it.
 */
package com.pelvaro.stubs.sta;

import com.pelvaro.wing.core.xmlclient.transactions.NFuseDtd;
import com.pelvaro.xml.CtxSTAProtocol.AuthorityID;
import com.pelvaro.xml.CtxSTAProtocol.CtxSTAProtocolMarshaller;
import com.pelvaro.xml.CtxSTAProtocol.RequestTicket;
import com.pelvaro.xml.CtxSTAProtocol.ResponseError;
import com.pelvaro.xml.CtxSTAProtocol.ResponseTicket;
import com.pelvaro.xml.CtxSTAProtocol.Ticket;
import com.pelvaro.xml.rt.XmlMessage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An STA at http://127.0.0.1:port/ (any path). Each RequestTicket gets a fresh random ticket of
 * the first type asked for: "STA-v1" (remembering Data and XData) or "STA-v4" (remembering the
 * TicketData values). The authority is this STA's id, of type "STA-v1". With refuseV4 set, a V4
 * request is answered with the bad-request error id.
 */
public class StaStub {
	public static final String V1 = "STA-v1";
	public static final String V4 = "STA-v4";

	/** What one ticket was issued for. */
	public static class Issued {
		public final String ticketType;
		public final String ticket;
		/** V1 only. */
		public final String data;
		/** V1 only. */
		public final String xData;
		/** V4 only: the TicketData values by name; empty for V1. */
		public final Map<String, String> values;

		Issued(String ticketType, String ticket, String data, String xData, Map<String, String> values) {
			this.ticketType = ticketType;
			this.ticket = ticket;
			this.data = data;
			this.xData = xData;
			this.values = Collections.unmodifiableMap(values);
		}
	}

	private final String authorityId;
	private final SecureRandom random = new SecureRandom();
	private final List<Issued> issued = new ArrayList<Issued>();
	private volatile boolean refuseV4;
	private int requests;
	private HttpServer server;
	private ExecutorService executor;

	public StaStub(String authorityId) {
		this.authorityId = authorityId;
	}

	public void setRefuseV4(boolean refuseV4) {
		this.refuseV4 = refuseV4;
	}

	/** Listens on 127.0.0.1:port (0 = a free port). */
	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public synchronized int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** The tickets issued so far, oldest first. */
	public synchronized List<Issued> getIssued() {
		return new ArrayList<Issued>(issued);
	}

	/** How many STA requests came in, refused ones included. */
	public synchronized int getRequestCount() {
		return requests;
	}

	private void serve(HttpExchange exchange) throws IOException {
		CtxSTAProtocolMarshaller marshaller = new CtxSTAProtocolMarshaller(new Integer(1), new Integer(0));
		InputStream in = exchange.getRequestBody();
		XmlMessage request = marshaller.MessageDataReceived(in);
		in.close();

		XmlMessage reply;
		if (!(request instanceof RequestTicket)) {
			ResponseError error = new ResponseError();
			error.ErrorId = request == null ? NFuseDtd.ErrorId_parser_error : NFuseDtd.ErrorId_bad_request;
			reply = error;
		} else {
			reply = answer((RequestTicket) request);
		}

		byte[] body = marshaller.MarshallMessageUTF8(reply).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized XmlMessage answer(RequestTicket request) {
		requests++;
		ResponseTicket reply = new ResponseTicket();
		String type = request.AllowedTicketType == null || request.AllowedTicketType.length == 0
				? null : request.AllowedTicketType[0];
		boolean v4 = V4.equals(type);
		if (!(V1.equals(type) || v4) || (v4 && refuseV4)
				|| request.AllowedAuthorityIDType == null
				|| !Arrays.asList(request.AllowedAuthorityIDType).contains(V1)) {
			reply.ErrorId = NFuseDtd.ErrorId_bad_request;
			return reply;
		}

		Map<String, String> values = new LinkedHashMap<String, String>();
		if (v4 && request.TicketData != null && request.TicketData.Value != null) {
			for (int i = 0; i < request.TicketData.Value.length; i++) {
				values.put(request.TicketData.Value[i].name, request.TicketData.Value[i].Value);
			}
		}
		String ticket = newTicket();
		issued.add(new Issued(type, ticket, v4 ? null : request.Data, v4 ? null : request.XData, values));

		reply.Ticket = new Ticket();
		reply.Ticket.ticketType = type;
		reply.Ticket.Ticket = ticket;
		reply.TicketVersion = v4 ? "4" : "1";
		reply.AuthorityID = new AuthorityID();
		reply.AuthorityID.authorityType = V1;
		reply.AuthorityID.AuthorityID = authorityId;
		return reply;
	}

	/** 32 random upper-case hex digits. */
	private String newTicket() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(String.format("%02X", Integer.valueOf(bytes[i] & 0xff)));
		}
		return sb.toString();
	}
}
