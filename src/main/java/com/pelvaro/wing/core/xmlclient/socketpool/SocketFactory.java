package com.pelvaro.wing.core.xmlclient.socketpool;

import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.ssl.ConnectionModel;
import com.pelvaro.wing.MessageType;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.util.LocalizableString;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * socket factory used for optimized socket creation. The factory is responsible
 * for optinally pooling the sockets, and creating the coresponding ssl enabled 
 * sockets. The SocketFactory can be configured via SocketIoConfig
 */
public class SocketFactory {
    /**
     * Port 0 lets the system pick the local port.
     */
    private static InetAddress localAddr = null;
    private static int localPort = 0;
    private boolean socketPooling = false;
    private SocketPool socketPool;
    private StaticEnvironmentAdaptor env = null;
    private static final String RESBUNDLE = "xmlclient_strings";
    
    static {
        try {
            localAddr = InetAddress.getByName("0.0.0.0");
        } catch (UnknownHostException uhe) {
            localAddr = null;
        }
    }
    static Socket createLocalSocket(InetAddress address, int port) throws IOException {
        if (localAddr == null) {
            return new Socket(address, port);
        } else {
            return new Socket(address, port, localAddr, localPort);
        }
    }
    static Socket createLocalSocket(String host, int port) 
        throws IOException, UnknownHostException {
        return createLocalSocket(InetAddress.getByName(host), port);
    }
    
    /**
     * creates a socket factory with the given configuration and logging 
     * level 
     * @param config specify the configuration for the socket pool
     * @param env the Logging environment adaptor
     */
    public SocketFactory(SocketIoConfig config, StaticEnvironmentAdaptor env) {
        this.env = env;
        // socketPool stays null when pooling is off, which is how isAlive tells a disposed pooled
        // factory apart.
        if (config.getSocketPooling()) {
            socketPool = new SocketPool(this, config.getNumberOfPooledSockets());
            socketPooling = true;
        }
    }

    /**
     * checks if socket pooling is enabled
     * @return true is socket pooling is enabled
     */
    public boolean isSocketPoolingEnabled() {
            alive();
            return socketPooling;
    }
    
    /**
     * destroys the socket if the socket is of type CitrixPooledSocket
     * @param s socket to be destoyed
     * @throws IOException
     */
    public void destroySocket(Socket s) throws IOException {
        alive();
        // Pooled sockets are handed to the pool to destroy; any other socket is closed directly.
        if (s instanceof CitrixPooledSocket) {
                socketPool.destroySocket((CitrixPooledSocket) s);
        }
        else {
                s.close();
        }
    }
    
    /**
     * creates a socket from the given host and port. 
     * @param host host to which the socket should connect
     * @param port port to which the socket should connect
     * @return the socket of the given host and port
     * @throws UnknownHostException
     * @throws IOException
     */
    
    public Socket createSocket(String host, int port) 
                                throws UnknownHostException, IOException {
        alive();
                
        Socket rv = null;
        if (socketPooling) {
                rv = socketPool.getSocket(host, port);
                // validate the socket 
                if (rv.getInputStream().available() != 0) {
                        socketPool.replaceSocket((CitrixPooledSocket)rv);
                }
        }
        else {
                rv = createLocalSocket(host, port);
        }
        return rv;
    }
    
    /**
     * creates a ssl enabled socket using the given connection model
     * @param host host where the socket should connect to when created.
     * @param port port where the socket should connect to when created.
     * @param model the connection model to use to wrap the socket into ssl.
     * @return the Socket that is ssl enabled using the connection model
     * @throws UnknownHostException
     * @throws IOException
     * @throws SslException
     */
    public Socket createSslSocket(String host, int port, ConnectionModel model)
                            throws UnknownHostException, IOException, SslException {
        alive();
        
        Socket rv = null;
        
        if (socketPooling) {
           rv = socketPool.getSslSocket(host, port, model);
        }
        else {
            rv = com.pelvaro.sdk.security.SocketFactory.createSslSocket(host, port, model);
        }
        return rv;
    }
    
    /**
     * creates a Multiplexed Ssl socket using the given connection information on the host
     * via the proxy and port via the proxyPort proxy of the model mode and the
     * model
     * @param proxy the proxy where the ssl session with the host is proxyed to.
     * @param proxyPort the proxy port used in the ssl session with the host
     * @param host host where the socket should connect to when created.
     * @param port port where the socket should connect to when created.
     * @return the Socket that is created with ssl using the connection information
     * @throws UnknownHostException
     * @throws IOException
     * @throws Socks5Exception
     * @throws SslException
     */
	public Socket createMultiplexedSslSocket(String proxy, int proxyPort, String host,
					int port, ConnectionModel model) 
							throws UnknownHostException, IOException, Socks5Exception, SslException {
        alive();
        
        Socket rv = null;
        if (socketPooling) {
           rv = socketPool.getMultiplexedSslSocket(proxy, proxyPort, host, port, model);
        }
        else {
            rv = com.pelvaro.sdk.security.SocketFactory.createMultiplexedSslSocket(proxy, proxyPort, host, port, model);
        }
        return rv;
	}
	
    /**
     * The single argument is wrapped in a one-element array for the message key in the
     * xmlclient_strings bundle.
     */
    void log(MessageType level, String key, Object arg, Throwable t) {
            env.getDiagnosticLogger().log(level, 
                    new LocalizableString(
                            env.getResourceBundleFactory(RESBUNDLE), key, 
                            new Object[]{arg}), t);      
    }
	
    /**
     * Disposes the pool if the factory is collected without an explicit dispose.
     */
    protected void finalize() throws Throwable {
            super.finalize();        
            dispose();
    }
    
    /**
     * cleans up the SocketPool resources used by this Socket Factory, and forceably terminates all the pooled
     * sockets
     */
    public void dispose() {
            // Nulling the pool makes repeated calls do nothing. It also makes every later public
            // call on a pooled factory throw IllegalStateException.
            if (socketPool != null) {
                    socketPool.dispose();
                    socketPool = null;
            }
    }
    
    private boolean isAlive() {
        // A factory without pooling is always alive, even after dispose.
        return !socketPooling || socketPool != null;
    }
    
    private void alive() {
        if (!isAlive()) {
            throw new IllegalStateException("SocketFactory used after disposal");
        }
    }
}
