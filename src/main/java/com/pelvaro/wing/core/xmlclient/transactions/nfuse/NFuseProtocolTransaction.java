package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.WindowsToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.mpssource.MPSServiceCapabilityType;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.NFuseDtd;
import com.pelvaro.wing.core.xmlclient.transactions.ParsedTransaction;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.CapabilitiesDiscoverer;
import com.pelvaro.xml.NFuseProtocol.NFuseProtocolMarshaller;
import com.pelvaro.xml.rt.XmlMarshall;

/**
 * Class that implements the NFuseProtocol transaction class interface
 */
abstract class NFuseProtocolTransaction extends ParsedTransaction {

    /* Relative URIs for this class of transactions */
    public static final String NFUSE_PROTOCOL_PATH = "/scripts/wpnbr.dll";
    /**
     * Stays null when the explicit-address constructor is used. getMPSService,
     * checkIntegratedAuthCapability and queryServiceRequiresSids all need the MPS-service
     * constructor.
     */
    private MPSService mpsService = null;

    /**
     * Constructor taking the connection settings from the MPS service.
     */
    public NFuseProtocolTransaction(IOConfig io_config, MPSService mpsService) throws WireException {
        // mpsService must be non-null, since every argument is read from its connection config.
        super(io_config,
                mpsService.getConnectionConfig().getTransport().toString(),
                mpsService.getConnectionConfig().getAddress().getHost(),
                mpsService.getConnectionConfig().getAddress().getPort(),
                mpsService.getConnectionConfig().getPNPath(),
                mpsService.getConnectionConfig().getIntegratedPNPath(),
                mpsService.getConnectionConfig().getIntegratedAuthentication(),
                mpsService.getConnectionConfig().getAddress().getHost(),
                mpsService.getConnectionConfig().getSSLRelayPort()
        );
        this.mpsService = mpsService;
    }

    /**
     * Constructor using the NFuse protocol path; no MPS service is set.
     */
    public NFuseProtocolTransaction(IOConfig io_config,
            String transport,
            String host,
            int port,
            String sslRelayHost,
            int sslRelayPort) throws WireException {
        // This constructor always uses NFUSE_PROTOCOL_PATH and leaves mpsService null.
        super(io_config,
                transport,
                host,
                port,
                NFuseProtocolTransaction.NFUSE_PROTOCOL_PATH,
                sslRelayHost,
                sslRelayPort
        );
    }

    protected XmlMarshall getProtocolMarshaller() {
        // Messages are marshalled as protocol version 5.0.
        return new NFuseProtocolMarshaller(new Integer(NFuseDtd.currentVersionMajor), new Integer(NFuseDtd.currentVersionMinor));
    }

    protected MPSService getMPSService() {
        return mpsService;
    }

    /**
     * When integrated authentication is enabled, checks that the MPS service
     * supports it.
     *
     * @param accessToken token used for capability discovery
     * @throws com.pelvaro.wing.core.xmlclient.types.TransactionStatusException
     * @throws com.pelvaro.wing.core.xmlclient.types.WireException if the
     * capability is not supported
     */
    void checkIntegratedAuthCapability(AccessToken accessToken) throws TransactionStatusException, WireException {
        // When integrated authentication is off, nothing is queried and no discovery round trip is
        // made.
        if (getMPSService().getConnectionConfig().getIntegratedAuthentication()) {
            // Discovery runs first so that hasCapability below reflects what the service reports.
            CapabilitiesDiscoverer.discoverCapabilities(getMPSService(), ioConfig, accessToken);
            if (!getMPSService().hasCapability(MPSServiceCapabilityType.INTEGRATED_AUTHENTICATION)) {
                throw new WireException("CapabilityNotSupported", MPSServiceCapabilityType.INTEGRATED_AUTHENTICATION.toString());
            }
        }
    }

    /**
     * Queries the MPS service to see whether it requires SIDs
     *
     * @param accessToken - token used for capability discovery; only Windows
     * tokens are checked.
     * @return true if SIDs are required, otherwise false.
     */
    protected boolean queryServiceRequiresSids(AccessToken accessToken) throws TransactionStatusException, WireException {
        boolean requiresSids = false;

        // Non-Windows tokens, including null, never trigger discovery and always yield false.
        if (accessToken instanceof WindowsToken) {
            CapabilitiesDiscoverer.discoverCapabilities(getMPSService(), ioConfig, accessToken);
            // A service without the SID enumeration capability is treated as one that requires
            // SIDs.
            requiresSids = !getMPSService().hasCapability(MPSServiceCapabilityType.SID_ENUMERATION);
        }
        return requiresSids;
    }
}
