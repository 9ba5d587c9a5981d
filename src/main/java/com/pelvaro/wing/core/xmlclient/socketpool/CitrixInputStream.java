/*
 * Wraps a pooled socket's raw input in a BufferedInputStream so that a failed read can hand the
 * owning socket to socketPool.replaceSocket. The three read variants report each IOException that
 * way and then throw a fresh IOException without retrying, while validate drains waiting bytes and
 * retries up to N_NEW_SOCKET_RETRIES replacements. merge lets the owning CitrixPooledSocket point
 * this same wrapper at a new raw stream, so callers keep one stream object across a replacement.
 */
package com.pelvaro.wing.core.xmlclient.socketpool;

import com.pelvaro.wi.util.Trace;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream for pooled sockets
 */
class CitrixInputStream extends InputStream {
    /**
     * Counts replacements in validate: a fifth replacement is still allowed, so up to six checks
     * run before it gives up.
     */
    private final static int N_NEW_SOCKET_RETRIES = 5;
    private SocketPool socketPool;
    private CitrixPooledSocket socket = null;
    private BufferedInputStream in = null;
    
    private final static boolean SOCKET_POOL_TRACING_ENABLED = Trace.enabled("SocketPool");

    public CitrixInputStream(SocketPool socketPool, CitrixPooledSocket socket, InputStream in) {
        this.socket = socket;
        this.in = new BufferedInputStream(in);
        this.socketPool = socketPool;
    }

    public int read() throws IOException {
        try {
            return in.read();
        }
        catch (IOException e) {
            trace("read: IOException=", e);
            socketPool.replaceSocket(socket);
            // The new exception carries no cause; the original is visible only through the trace
            // above.
            throw new IOException();
        }
    }

    public int read(byte[] b) throws IOException {
        try {
            return in.read(b);
        }
        catch (IOException e) {
            trace("read: IOException=", e);
            socketPool.replaceSocket(socket);
            throw new IOException();
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        try {
            return in.read(b, off, len);
        }
        catch (IOException e) {
            trace("read: IOException=", e);
            socketPool.replaceSocket(socket);
            throw new IOException();
        }
    }

    /**
     * Unlike read, skip, available and close pass errors straight through and never involve the
     * pool.
     */
    public long skip(long n) throws IOException {
        return in.skip(n);
    }
    
    public int available() throws IOException {
        return in.available();
    }
    
    public void close() throws IOException {
        in.close();
    }
    
    public synchronized void mark(int readlimit) {
        /* the reset method may force us to create a new socket. hence we
         * throw an exception for the time being
         */
    }
    
    /**
     * Always fails, matching markSupported returning false; mark does nothing.
     */
    public synchronized void reset() throws IOException {
        throw new IOException();
    }
    
    public boolean markSupported() {
        return false;
    }

    void merge(InputStream in) {
        // A fresh buffer is built, so any bytes still buffered from the previous stream are
        // dropped.
        this.in = new BufferedInputStream(in);
    }
    
    synchronized void validate() throws IOException {
        boolean valid = false;
        int tries = 0;

        trace("Validating socket.");
        while (!valid) {
            try {
                // Any bytes already waiting are skipped, so the next read sees only data arriving
                // after this check; when available returns 0 nothing is skipped.
                int k = in.available();
                if (k != 0) {
                    in.skip(k);
                }
                valid = true;
                trace("Socket valid.");
            }
            catch (Exception e) {
                trace("Socket invalid.");
                // With tries at 0 through 4 each failure triggers a replacement; the sixth
                // failure, at tries 5, throws.
                if (tries >= N_NEW_SOCKET_RETRIES) {
                    throw new IOException();
                }
                tries++;
                socketPool.replaceSocket(socket);
            }
        }
    }

    private void trace(String message) {
        Trace.traceIf(SOCKET_POOL_TRACING_ENABLED, this, message);
    }

    private void trace(String message, Object value) {
        Trace.traceIf(SOCKET_POOL_TRACING_ENABLED, this, message, value);
    }
}
