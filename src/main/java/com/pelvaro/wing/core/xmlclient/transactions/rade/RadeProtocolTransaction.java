package com.pelvaro.wing.core.xmlclient.transactions.rade;

import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.ParsedTransaction;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.xml.RadeProtocol.RadeProtocolMarshaller;
import com.pelvaro.xml.rt.XmlMarshall;

 /**
   <br>Provides a base class for all transactions that want to use a <br>
   rade protocol handler.<br>
 */
abstract class RadeProtocolTransaction extends ParsedTransaction
{
    /**
     * Both constructors fix this request path, so every RADE transaction posts to the same path on
     * the service host.
     */
    public static final String RADE_PROTOCOL_PATH = "/scripts/radexml.dll";

    // Connection details (transport, host, port, SSL relay port) are taken
    // from the given service's connection configuration.
    public RadeProtocolTransaction(IOConfig config, MPSService service) throws WireException {
        // In this form the gateway host is the service host itself, and the gateway port is the
        // service's SSL relay port.
        super(config,
               service.getConnectionConfig().getTransport().toString(),
               service.getConnectionConfig().getAddress().getHost(),
               service.getConnectionConfig().getAddress().getPort(),
               RADE_PROTOCOL_PATH,
               service.getConnectionConfig().getAddress().getHost(),
               service.getConnectionConfig().getSSLRelayPort());
    }

    // used when the connection details are given explicitly
    public RadeProtocolTransaction(IOConfig config,
                                   String transport,
                                   String radeServiceHost,
                                   int    radeServicePort,
                                   String gateway,
                                   int    gatewayPort) throws WireException {
        super(config,
               transport,
               radeServiceHost,
               radeServicePort,
               RADE_PROTOCOL_PATH,
               gateway,
               gatewayPort);
    }

    protected XmlMarshall getProtocolMarshaller() {
        // Builds a new marshaller on every call. Changing the RadeDtd constants changes the
        // version that every RADE transaction declares.
        return new RadeProtocolMarshaller(new Integer(RadeDtd.currentRadeVersionMajor), new Integer(RadeDtd.currentRadeVersionMinor));
    }
}
