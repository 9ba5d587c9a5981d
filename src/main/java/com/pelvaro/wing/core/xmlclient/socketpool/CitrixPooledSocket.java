/*
 * Presents a pooled connection as a Socket while delegating addresses, ports and options to a
 * separate underlying socket held in impl. The constructor builds one CitrixOutputStream and one
 * CitrixInputStream that callers receive every time, and merge swaps impl and rebinds both
 * wrappers so those stream objects stay usable when the pool supplies a new connection. close
 * hands the socket back to the SocketPool instead of closing it, while kill closes the underlying
 * socket.
 */
package com.pelvaro.wing.core.xmlclient.socketpool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

class CitrixPooledSocket extends Socket {
    private Socket impl = null;
    private SocketKey key = null;
    private CitrixOutputStream out = null;
    private CitrixInputStream in = null;
    private SocketPool socketPool;
    
    private CitrixPooledSocket() {
    }
    
    public CitrixPooledSocket(SocketPool socketPool, Socket impl, SocketKey key) throws IOException {
        // The superclass is left unconnected; connection details come from impl through the
        // overridden methods.
        super();
        this.socketPool = socketPool;
        this.key = key;
        this.impl = impl;

        this.out = new CitrixOutputStream(this.socketPool, this, this.impl.getOutputStream());
        this.in = new CitrixInputStream(this.socketPool, this, this.impl.getInputStream());
    }
    
    public InetAddress getInetAddress() {
        return impl.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return impl.getLocalAddress();
    }

    public int getPort() {
        return impl.getPort();
    }

    public int getLocalPort() {
        return impl.getLocalPort();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        impl.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        return impl.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        impl.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
        return impl.getSoLinger();
    }

    public synchronized void setSoTimeout(int timeout) throws SocketException {
        impl.setSoTimeout(timeout);
    }

    public synchronized int getSoTimeout() throws SocketException {
        return impl.getSoTimeout();
    }

    public String toString() {
        return "CitrixPooledSocket(" + hashCode() + ":" +
                (key == null ? "?" : key.toString()) + ")";
    }

    public InputStream getInputStream() throws IOException {
        return in;
    }

    public OutputStream getOutputStream() throws IOException {
        return out;
    }

    /**
     * From a caller's view closing only returns this object to the pool; impl stays open.
     */
    public synchronized void close() throws IOException {
        socketPool.returnSocket(this);
    }
    
    synchronized void kill() throws IOException {
        impl.close();
    }

    synchronized void merge(Socket s) throws IOException {
        // Both wrappers are rebound together with impl so reads and writes keep going to the same
        // connection.
        impl = s;
        out.merge(impl.getOutputStream());
        in.merge(impl.getInputStream());
    }
    
    synchronized Socket strip() {
        // Returns the underlying socket without detaching it from this wrapper.
        return impl;
    }
    
    void validate() throws IOException {
        // CitrixOutputStream calls this before each write to drain pending input.
        in.validate();
    }
}
