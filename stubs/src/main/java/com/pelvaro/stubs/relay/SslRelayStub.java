/*
 * A small stand-in SSL relay server, written for this project from the relay handshake described
 * in the stand-in com.pelvaro.sdk.security.SocketFactory. It listens for TLS on 127.0.0.1 and
 * carries each connection on to a loopback target only.
 */
package com.pelvaro.stubs.relay;

import com.pelvaro.stubs.StubKeys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads "CONNECT host:port\r\n" over TLS, connects to host:port (127.0.0.1 or localhost only),
 * answers "OK\r\n" or an "ERROR ..." line, then pumps bytes both ways until either side closes.
 */
public class SslRelayStub {
	private static final int CONNECT_TIMEOUT_MILLIS = 5000;

	private ServerSocket listener;
	private final List<Socket> open = new ArrayList<Socket>();

	/** Listens on 127.0.0.1:port (0 = a free port). */
	public synchronized void start(int port) throws IOException {
		listener = StubKeys.serverContext().getServerSocketFactory()
				.createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		final ServerSocket ss = listener;
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (true) {
					final Socket client;
					try {
						client = ss.accept();
					} catch (IOException e) {
						return; // closed by stop()
					}
					track(client);
					Thread t = new Thread(new Runnable() {
						public void run() {
							relay(client);
						}
					}, "ssl-relay-conn");
					t.setDaemon(true);
					t.start();
				}
			}
		}, "ssl-relay-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public synchronized int getPort() {
		return listener.getLocalPort();
	}

	/** Closes the listener and every connection still open. */
	public synchronized void stop() {
		if (listener != null) {
			closeQuietly(listener);
			listener = null;
		}
		for (int i = 0; i < open.size(); i++) {
			closeQuietly(open.get(i));
		}
		open.clear();
	}

	private synchronized void track(Socket s) {
		open.add(s);
	}

	private synchronized void untrack(Socket s) {
		open.remove(s);
	}

	private void relay(Socket client) {
		Socket target = null;
		try {
			String line = readLine(client.getInputStream());
			OutputStream toClient = client.getOutputStream();
			String host = null;
			int port = -1;
			if (line != null && line.startsWith("CONNECT ")) {
				String hostPort = line.substring("CONNECT ".length()).trim();
				int colon = hostPort.lastIndexOf(':');
				if (colon > 0) {
					host = hostPort.substring(0, colon);
					try {
						port = Integer.parseInt(hostPort.substring(colon + 1));
					} catch (NumberFormatException e) {
						port = -1;
					}
				}
			}
			if (host == null || port < 1 || port > 65535) {
				answer(toClient, "ERROR bad request");
				return;
			}
			if (!host.equals("127.0.0.1") && !host.equalsIgnoreCase("localhost")) {
				answer(toClient, "ERROR target not allowed");
				return;
			}
			target = new Socket();
			try {
				target.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), CONNECT_TIMEOUT_MILLIS);
			} catch (IOException e) {
				answer(toClient, "ERROR connect failed");
				return;
			}
			track(target);
			answer(toClient, "OK");

			final Socket from = target;
			final Socket to = client;
			Thread back = new Thread(new Runnable() {
				public void run() {
					pump(from, to);
				}
			}, "ssl-relay-back");
			back.setDaemon(true);
			back.start();
			pump(client, target);
			try {
				back.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} catch (IOException e) {
			// the client went away during the handshake
		} finally {
			if (target != null) {
				closeQuietly(target);
				untrack(target);
			}
			closeQuietly(client);
			untrack(client);
		}
	}

	/** Copies until in's side ends, then ends the other side's output too. */
	private static void pump(Socket from, Socket to) {
		byte[] buf = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side broke off; close both below
		}
		// TLS sockets cannot half-close, so one side ending ends the whole relay.
		closeQuietly(to);
		closeQuietly(from);
	}

	private static void answer(OutputStream out, String line) throws IOException {
		out.write((line + "\r\n").getBytes("US-ASCII"));
		out.flush();
	}

	/** One line, ended by "\n" (a "\r" before it dropped); null when the stream ends first. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0 || line.size() > 1024)
				return null;
			line.write(b);
		}
		String s = line.toString("US-ASCII");
		if (s.endsWith("\r"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// nothing more to do
		}
	}
}
