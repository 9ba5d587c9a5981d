/*
 * Opens a plain, SSL or proxy-multiplexed SSL socket through the configured socket factory and
 * wraps it in the HttpDataInputStream and HttpDataOutputStream pair inherited from
 * CitrixDataStream. Each constructor stores the IOConfig first, because setupSocket reads the
 * network timeout from it, and close and log later reach the socket factory and environment
 * through it. Connection failures are rethrown as WireException with a message key. Close either
 * closes or destroys the socket and is guarded by isOpen, so repeat calls, including the one from
 * finalize, do nothing.
 */
package com.pelvaro.wing.core.xmlclient.io;

import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.ssl.ConnectionModel;
import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.MessageType;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.util.LocalizableString;

import java.io.IOException;
import java.net.Socket;

public class CitrixHttpStream
	extends CitrixDataStream
{
	/**
	 * Set by destroyOnClose(); close treats it like forced eviction and clears it only on the
	 * destroy path.
	 */
	private boolean bDestroyOnClose = false;
	
	/**
	 * Constructor
	 */
	public CitrixHttpStream(IOConfig _ioc, String host) throws WireException
	{
		// Defaults to port 80 for callers that give only a host.
		this(_ioc, host, 80);
	}

	/**
	 * Constructor
	 */
	public CitrixHttpStream(IOConfig _ioc, String host, int port) throws WireException
	{
		ioConfig			= _ioc;
		
		// Any IOException from connecting or from setupSocket is reported as ConnectionRefused,
		// naming the requested host and port.
		try {
			httpSocket = ioConfig.getSocketFactory().createSocket(host, port);
			setupSocket(false);
		} catch (IOException ie) {
			Trace.traceIf(CitrixHttpStream.NETWORK_TRACING_ENABLED, this, "CitrixHttpStream: exception=", ie);
			throw new WireException("ConnectionRefused", host, new Integer(port));
		}
	}

	/**
	 * Constructor - secure connection
	 */
	public CitrixHttpStream(IOConfig _ioc, String host, int port, boolean httpsUseSsl) throws WireException
	{
		ioConfig			= _ioc;

		try {
			if (httpsUseSsl) {
				ConnectionModel connModel = new ConnectionModel(host);
				httpSocket = ioConfig.getSocketFactory().createSslSocket(host, port, connModel);
			} else {
				httpSocket = ioConfig.getSocketFactory().createSocket(host, port);
			}
			// Passes false even on the SSL path, so a failed first read is reported as
			// ServerReadError rather than ServerReadErrorSsl.
			setupSocket(false);
		} catch (SslException err) {
			Trace.traceIf(CitrixHttpStream.NETWORK_TRACING_ENABLED, this, "CitrixHttpStream (https): SslE=", err);
			// SSL failures keep the original exception as the cause and copy its message code and
			// inserts as the root-cause id and arguments, so the library's own message stays
			// available to callers.
			WireException theError = new WireException("SslErrorGeneralError");
			theError.initCause(err);
			theError.setRootCauseId(err.getErrorMessageCode());
			theError.setRootCauseArgs(err.getErrorMessageInserts());
			throw theError;
		} catch (Socks5Exception saerr) {
			Trace.traceIf(CitrixHttpStream.NETWORK_TRACING_ENABLED, this,
				"CitrixHttpStream (https): SocksE(error Message=" + saerr.getMessage() + "): ", saerr);
			WireException theError = new WireException("SocksErrorGeneralError");
			theError.initCause(saerr);
			theError.setRootCauseId(saerr.getErrorMessageCode());
			theError.setRootCauseArgs(saerr.getErrorMessageInserts());
			throw theError;
		} catch (IOException ie) {
			Trace.traceIf(CitrixHttpStream.NETWORK_TRACING_ENABLED, this, "CitrixHttpStream (https): exception=", ie);
			throw new WireException("ConnectionRefused", host, new Integer(port));
		}
	}

	/**
	 * Constructor - multiplexed secure connection, via proxyHost:proxyPort.
	 */
	public CitrixHttpStream(IOConfig _ioc, String host, int port, String proxyHost, int proxyPort) throws WireException
	{
		ioConfig			= _ioc;

		try {
			ConnectionModel connModel = new ConnectionModel(host);
			// Connects to proxyHost:proxyPort and asks the factory for a multiplexed SSL socket
			// that reaches host:port through it.
			httpSocket = ioConfig.getSocketFactory().createMultiplexedSslSocket(proxyHost, proxyPort, host, port, connModel);
			// true makes the input stream report an I/O error on its very first read as
			// ServerReadErrorSsl.
			setupSocket(true);
		} catch (SslException err) {
			Trace.traceIf(CitrixHttpStream.NETWORK_TRACING_ENABLED, this, "CitrixHttpStream (relay): SslE=", err);
			WireException theError = new WireException("SslErrorGeneralError");
			theError.initCause(err);
			theError.setRootCauseId(err.getErrorMessageCode());
			theError.setRootCauseArgs(err.getErrorMessageInserts());
			throw theError;
		} catch (Socks5Exception saerr) {
			Trace.traceIf(CitrixHttpStream.NETWORK_TRACING_ENABLED, this,
				"CitrixHttpStream (relay): SocksE(error Message=" + saerr.getMessage() + "): ", saerr);
			WireException theError = new WireException("SocksErrorGeneralError");
			theError.initCause(saerr);
			theError.setRootCauseId(saerr.getErrorMessageCode());
			theError.setRootCauseArgs(saerr.getErrorMessageInserts());
			throw theError;
		} catch (IOException ie) {
			Trace.traceIf(CitrixHttpStream.NETWORK_TRACING_ENABLED, this, "CitrixHttpStream (relay): IoE=", ie);
			// Plain I/O failures here name the proxy host and port rather than the target.
			throw new WireException("ConnectionFailedSsl", proxyHost, new Integer(proxyPort));
		}
	}

	/**
	 * Close the stream; the socket is destroyed instead of closed when
	 * pool eviction is forced or destroyOnClose() was called.
	 */
	public void close(boolean forcePoolEviction)
	{
		try {
			// isOpen is cleared before the socket is touched, so a second close, or an IOException
			// thrown below, leaves nothing to repeat.
			if (this.isOpen) {
				this.isOpen	= false;
				if (this.httpSocket != null) {
					if (forcePoolEviction||this.bDestroyOnClose) {
						// Destroying goes through the socket factory and is logged under the
						// pooled-socket-destroyed key; otherwise the socket itself is closed.
						this.ioConfig.getSocketFactory().destroySocket(this.httpSocket);
						log(MessageType.INFORMATION, MSGKEY_POOLED_SOCKET_DESTROYED);
						bDestroyOnClose=false;
						} else {
						this.httpSocket.close();
					}
				}
			}
		} catch (IOException e) {
			// Close failures are swallowed after an optional trace, so callers cannot detect them.
			Trace.traceIf(CitrixHttpStream.NETWORK_TRACING_ENABLED, this, "close: exception=" ,e);
			return;
		}
	}

	/**
	 * Makes the next close destroy the socket even when the caller passes false.
	 */
	public void destroyOnClose() {
		bDestroyOnClose=true;
	}
	
	/**
	 * setupSocket	Setup the DataInputStream and DataOutputStream for this new
	 * Http socket. Also set this HttpStream to be open.
	 */
	private void setupSocket(boolean enableMultiplexingInStreams) 
		throws IOException
	{
		// The read timeout comes from IOConfig, so ioConfig must be set before this runs; by
		// Socket semantics, 0 means reads block indefinitely.
		httpSocket.setSoTimeout((int) this.ioConfig.getNetworkTimeoutMillis());

		in			= new HttpDataInputStream(httpSocket.getInputStream(), enableMultiplexingInStreams);
		out			= new HttpDataOutputStream(httpSocket.getOutputStream()); // there is no multiplexing support for the output stream yet
		// Marked open only after both streams exist, so close does nothing if stream setup throws.
		isOpen		= true;
	}
	
	/**
	 * log	Create a LocalizableString from the given message key and pass it
	 * to the diagnostic logger.
	 */
	public void log(MessageType severity, String messageKey)
	{
		StaticEnvironmentAdaptor staticEnvironmentAdaptor = this.ioConfig.getStaticEnvironmentAdaptor();
		// Messages are looked up in the xmlclient_strings bundle through the environment's
		// resource bundle factory.
		LocalizableString logmessage		= new LocalizableString(staticEnvironmentAdaptor.getResourceBundleFactory(CitrixHttpStream.RESBUNDLE), messageKey);

		staticEnvironmentAdaptor.getDiagnosticLogger().log(severity, logmessage);
	}

	/**
	 * Finalize
	 * Closes the stream when the object is finalized.
	 */
	public void finalize()
	{
		// Passing false closes the socket normally unless destroyOnClose() was requested earlier.
		this.close(false);
	}

	// Fields.
	private Socket				httpSocket;		// Socket to Http server.
	private IOConfig			ioConfig;		// Configuration data.
	private boolean				isOpen;			// Is the socket open?
	private static final String RESBUNDLE		= "xmlclient_strings";

	/**
	 * Logged by close each time it destroys a socket.
	 */
	private static final String MSGKEY_POOLED_SOCKET_DESTROYED		= "CitrixHttpStream.PooledSocketDestroyed";

	/** trace network related traffic */
	private final static boolean NETWORK_TRACING_ENABLED = Trace.enabled("Network");
}
