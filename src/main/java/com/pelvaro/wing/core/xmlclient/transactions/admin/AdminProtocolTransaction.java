package com.pelvaro.wing.core.xmlclient.transactions.admin;

import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.ParsedTransaction;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.xml.AdminProtocol.AdminProtocolMarshaller;
import com.pelvaro.xml.rt.XmlMarshall;

/**
 * Superclass for any transaction which will be communicating over the
 * Admin protocol.
 */
abstract class AdminProtocolTransaction extends ParsedTransaction {
    /**
     * Path to the CGI for admin.
     */
    public static final String ADMIN_PROTOCOL_PATH = "/scripts/ctxadmin/ctxadmin.dll";

    /**
     * Create an <code>AdminProtocolTransaction</code> with an
     * <code>IOConfig</code>.
     *
     * @param	ioConfiguration
     *			Configuration information for operation over various transports.
     * @param	connectionInfo
     *			information about the mps connection
     * @throws	WireException
     *			If there is a problem connecting to the server.
     */
    public AdminProtocolTransaction(IOConfig ioConfiguration, MPSConnectionConfig connectionInfo) throws WireException {
        // The admin path comes from the connection settings here, not from ADMIN_PROTOCOL_PATH.
        // The SSL relay host is always the same host as the server address.
        super(ioConfiguration, connectionInfo.getTransport().toString(),
              connectionInfo.getAddress().getHost(),
              connectionInfo.getAddress().getPort(),
              connectionInfo.getAdminPath(),
              connectionInfo.getAddress().getHost(),
              connectionInfo.getSSLRelayPort()
              );
    }

    /**
     * Create an <code>AdminProtocolTransaction</code> with an
     * <code>IOConfig</code>.
     *
     * @param	ioConfiguration
     *			Configuration information for operation over various transports.
     * @param	server
     *			Name (or IP address) of the server.
     * @param	port
     *			Port number the Charlotte server is listening on.
     * @throws	WireException
     *			If there is a problem connecting to the server.
     */
    public AdminProtocolTransaction(IOConfig ioConfiguration,
                                    String transport,
                                    String server,
                                    int port,
                                    String sslRelayHost,
                                    int sslRelayPort) throws WireException {
        // This overload always posts to the fixed ADMIN_PROTOCOL_PATH. Use the other constructor
        // when the admin path must come from the connection settings.
        super(ioConfiguration, transport, server, port, ADMIN_PROTOCOL_PATH, sslRelayHost, sslRelayPort);
    }

    /**
     * Get an XmlMarshaller for the Admin protocol.
     *
     * @return	An <code>XmlMarshall</code> to handle both outgoing
     *			and incomming Admin protocol messages.
     */
    protected XmlMarshall getProtocolMarshaller() {
        // Each call builds a new marshaller, and nothing is cached between calls. The two Integer
        // arguments are passed through exactly as written.
        return new AdminProtocolMarshaller(new Integer(5), new Integer(0));
    }
}

/*
  Local Variables:
  java-basic-offset: 4
  end:
*/
