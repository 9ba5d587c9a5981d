package com.pelvaro.wing.core.xmlclient.socketpool;

/**
 * This class is used to configure the Socket Factory
 */
public class SocketIoConfig {
    /**
     * Both values are kept as given, with no range check here.
     */
    private boolean socketPooling;            // enable or disable socket pooling.
    private int numberOfPooledSockets;        // maintain upto this many connections.
   
    /**
     * Construct a new SocketIoConfig object.
     */
    public SocketIoConfig(boolean pooling, int nSockets) {
        this.socketPooling = pooling;
        // nSockets is passed unchanged to SocketPool and only used when pooling is true.
        this.numberOfPooledSockets = nSockets;
    }
    
    /** 
     * Returns the socketPooling property.
     * @return To determine whether socket connections should be pooled.  
     */
    public boolean getSocketPooling() { return socketPooling; }
    
    /**
     * Gets the maximum number of POOLED individual socket connections. 
     * If <code>getSocketPooling()</code> is false then no HTTP sockets are pooled.
     * @return the number of pooled sockets
     */
    public int getNumberOfPooledSockets() { return numberOfPooledSockets; }
}
