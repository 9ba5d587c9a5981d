package com.pelvaro.wing.core.xmlclient;

import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.core.xmlclient.socketpool.SocketFactory;
import com.pelvaro.wing.core.xmlclient.socketpool.SocketIoConfig;

/**
 * Class that encapsulates various I/O system configuration information used to package up the
 * network connection and I/O buffering setup parameters used between the two main layers of CAC and
 * subordinate transaction handling objects.
 */
public class IOConfig {
	private SocketFactory	socketFactory;
	private long			networkTimeoutMillis;
	private int				networkRetries;
	private StaticEnvironmentAdaptor	env;

	/**
	 * Construct the IOConfig initialized with configuration information provided as parameters to
	 * the constructor.
	 * 
	 * @param networkTimeoutMillis
	 * @param networkRetries
	 * @param singleSocketMode
	 * @param maxSocketsToPool
	 * @param env
	 */
	public IOConfig(long networkTimeoutMillis,
					int networkRetries,
					boolean singleSocketMode,
					int maxSocketsToPool,
					StaticEnvironmentAdaptor env) {
		this.networkTimeoutMillis = networkTimeoutMillis;
		this.networkRetries = networkRetries;
		this.env = env;

		SocketIoConfig socketConfig = new SocketIoConfig(singleSocketMode,
														 maxSocketsToPool);

		// The factory built here belongs to this object. Its non-null value is what marks the
		// object as live, and dispose releases it.
		socketFactory = new SocketFactory(socketConfig, env);
	}

	/**
	 * Return the number of attempts to initiate network connections with remote endpoints.
	 * 
	 * @return network connection retry count
	 */
	public int getNetworkRetries() {
		// Every getter checks liveness first, so reading any setting after dispose throws
		// IllegalStateException even though the plain fields still hold values.
		alive();
		return networkRetries;
	}

	/**
	 * Returns the timeout on socket connect operations that should be used the get connected to
	 * remote endpoints the transaction needs to exchange traffic with.
	 * 
	 * @return timeout quantum in milliseconds
	 */
	public long getNetworkTimeoutMillis() {
		alive();
		return networkTimeoutMillis;
	}

	/**
	 * Returns the current SocketFactory instance being used for the IOConfig.
	 * 
	 * @return SocketFactory instance
	 */
	public SocketFactory getSocketFactory() {
		alive();
		return socketFactory;
	}

	/**
	 * Return the EnvironmentAdaptor response for environment strings
	 * 
	 * @return current EnvironmentAdaptor
	 */
	public StaticEnvironmentAdaptor getStaticEnvironmentAdaptor() {
		alive();
		return env;
	}

	/**
	 * Defined to handle object disposals
	 */
	public void dispose() {
		// Only the first call does anything, since the factory is cleared right after it is
		// disposed.
		if (socketFactory != null) {
			socketFactory.dispose();
			socketFactory = null;
		}
	}

	private boolean isAlive() {
		return (socketFactory != null);
	}

	private void alive() {
		if (!isAlive()) {
			throw new IllegalStateException("IOConfig used after disposal");
		}
	}
	
	/**
	 * Releases the socket factory if the object is collected without an explicit dispose. After an
	 * earlier dispose this does nothing.
	 */
	protected void finalize() throws Throwable {
		dispose();
	}

}
