/*
 * A small stand-in for the outside SSL/SOCKS library, written for this project from its callers
 * (com.pelvaro.wing.core.xmlclient.socketpool.SocketFactory and SocketPool). The TLS work is
 * handed to the JDK's JSSE.
 */
package com.pelvaro.sdk.security;

import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.ssl.ConnectionModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes SSL sockets, directly or through an SSL relay.
 * <p>
 * The sockets come from {@code SSLSocketFactory.getDefault()}, so the certificates trusted are
 * the JDK's defaults (set javax.net.ssl.trustStore to trust a test server). No host name check is
 * made; the ConnectionModel only tells pooled sockets apart. Connects have no timeout.
 * <p>
 * Relay handshake ({@link #createMultiplexedSslSocket}): after the TLS handshake with the relay
 * the client writes one line, in US-ASCII,
 * <pre>
 *     CONNECT host:port\r\n
 * </pre>
 * naming the server the exchange is meant for, and reads one line back (ended by "\n", a "\r"
 * before it is dropped). The line "OK" means the relay has connected to host:port and from then
 * on carries the bytes both ways unchanged over the same TLS connection; any other line, or the
 * connection closing first, means it has not. The relay sends nothing else before its answer.
 * <p>
 * Failures: connecting fails - the plain IOException of the connect; the TLS handshake
 * fails - SslException "SslHandshakeFailed" {host, port, reason}; the relay answers other than
 * "OK" - Socks5Exception "RelayConnectFailed" {relay host, relay port, host, port}; the relay
 * exchange breaks off with an I/O error - Socks5Exception "Socks5Failed" {reason}.
 */
public class SocketFactory {

    private SocketFactory() {
    }

    /**
     * An SSL socket connected to host:port, its handshake done.
     */
    public static Socket createSslSocket(String host, int port, ConnectionModel model)
            throws IOException, SslException {
        return connectSsl(host, port);
    }

    /**
     * An SSL socket to the relay at proxy:proxyPort, which carries the exchange on to host:port.
     */
    public static Socket createMultiplexedSslSocket(String proxy, int proxyPort, String host,
            int port, ConnectionModel model) throws IOException, Socks5Exception, SslException {
        Socket socket = connectSsl(proxy, proxyPort);
        String answer;
        try {
            OutputStream out = socket.getOutputStream();
            out.write(("CONNECT " + host + ":" + port + "\r\n").getBytes("US-ASCII"));
            out.flush();
            answer = readLine(socket.getInputStream());
        } catch (IOException e) {
            closeQuietly(socket);
            Socks5Exception se = new Socks5Exception("Socks5Failed", new Object[] {e.toString()});
            se.initCause(e);
            throw se;
        }
        if (!"OK".equals(answer)) {
            closeQuietly(socket);
            throw new Socks5Exception("RelayConnectFailed",
                    new Object[] {proxy, new Integer(proxyPort), host, new Integer(port)});
        }
        return socket;
    }

    private static Socket connectSsl(String host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
        try {
            socket.startHandshake();
        } catch (IOException e) {
            closeQuietly(socket);
            SslException se = new SslException("SslHandshakeFailed",
                    new Object[] {host, new Integer(port), String.valueOf(e.getMessage())});
            se.initCause(e);
            throw se;
        }
        return socket;
    }

    /**
     * One line, read a byte at a time so nothing after it is taken from the stream; null when the
     * stream ends before a line end.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0)
                return null;
            line.write(b);
        }
        String s = line.toString("US-ASCII");
        if (s.endsWith("\r"))
            s = s.substring(0, s.length() - 1);
        return s;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already failing; the first error is the one reported
        }
    }
}
