/*
 * Writes to a pooled socket's raw output and, when a write or flush throws, asks the SocketPool to
 * replace the socket and tries again. Each write variant first calls socket.validate, which drains
 * pending input through CitrixInputStream, then loops until the write succeeds or
 * NEW_SOCKET_RETRIES replacements have been used, rethrowing the last IOException. Every retry
 * writes to whatever stream merge most recently installed from the owning CitrixPooledSocket.
 */
package com.pelvaro.wing.core.xmlclient.socketpool;

import com.pelvaro.wi.util.Trace;

import java.io.IOException;
import java.io.OutputStream;

class CitrixOutputStream extends OutputStream {
    /**
     * With 5, a write is attempted up to six times: the first try plus one after each of five
     * replacements.
     */
    private final static int NEW_SOCKET_RETRIES = 5;
    private SocketPool socketPool;
    private CitrixPooledSocket socket = null;
    private OutputStream out = null;
    
    private final static boolean SOCKET_POOL_TRACING_ENABLED = Trace.enabled("SocketPool");

    public CitrixOutputStream(SocketPool socketPool, CitrixPooledSocket socket, OutputStream out) {
        this.socket = socket;
        this.out = out;
        this.socketPool = socketPool;
    }

    public void write(int b) throws IOException {
        boolean done = false;
        int tries = 0;

        // Validation runs once per call, before the first attempt; retries after a replacement do
        // not repeat it.
        socket.validate();
        while (!done) {
            try {
                out.write(b);
                done = true;
            }
            catch (IOException e) {
                Trace.traceIf(SOCKET_POOL_TRACING_ENABLED, this, "write: IOException=", e);
                if (tries >= NEW_SOCKET_RETRIES) {
                    throw e;
                }
                tries++;
                socketPool.replaceSocket(socket);
            }
        }
    }

    public void write(byte[] b) throws IOException {
        boolean done = false;
        int tries = 0;

        socket.validate();
        while (!done) {
            try {
                // A retry resends the whole array from its start, whatever part a failed attempt
                // may have written.
                out.write(b);
                done = true;
            }
            catch (IOException e) {
                Trace.traceIf(SOCKET_POOL_TRACING_ENABLED, this, "write: IOException=", e);
                if (tries >= NEW_SOCKET_RETRIES) {
                    throw e;
                }
                tries++;
                socketPool.replaceSocket(socket);
            }
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        boolean done = false;
        int tries = 0;

        socket.validate();
        while (!done) {
            try {
                out.write(b, off, len);
                done = true;
            }
            catch (IOException e) {
                Trace.traceIf(SOCKET_POOL_TRACING_ENABLED, this, "write: IOException=", e);
                if (tries >= NEW_SOCKET_RETRIES) {
                    throw e;
                }
                tries++;
                socketPool.replaceSocket(socket);
            }
        }
    }

    /**
     * flush retries the same way as the writes but does not call validate first.
     */
    public void flush() throws IOException {
        boolean done = false;
        int tries = 0;

        while (!done) {
            try {
                out.flush();
                done = true;
            }
            catch (IOException e) {
                Trace.traceIf(SOCKET_POOL_TRACING_ENABLED, this, "flush: IOException=", e);
                if (tries >= NEW_SOCKET_RETRIES) {
                    throw e;
                }
                tries++;
                socketPool.replaceSocket(socket);
            }
        }
    }

    public void close() throws IOException {
        // close is not retried and does not involve the pool.
        out.close();
    }

    void merge(OutputStream out) {
        this.out = out;
    }
}
