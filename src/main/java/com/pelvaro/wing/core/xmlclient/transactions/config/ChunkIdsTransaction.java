package com.pelvaro.wing.core.xmlclient.transactions.config;

import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.xml.ConfigProtocol.RequestChunkIds;
import com.pelvaro.xml.ConfigProtocol.ResponseChunkIds;
import com.pelvaro.xml.ConfigProtocol.ResponseError;
import com.pelvaro.xml.rt.XmlMessage;

/**
 * Handles the Charlotte ChunkIds message exchange for registered
 * components.
 */
public class ChunkIdsTransaction
    extends ConfigProtocolTransaction
{
    /**
     * The id and version must be set through the setters before TransactImpl runs. chunkIds is
     * assigned only when the server returns neither an error nor NotRegistered.
     */
    private String componentInstanceId = null;
    private String componentVersion = null;
    private String[] chunkIds = null;



    /**
     * Constructor. Creates an HTTP connection using properties found
     * in <code>ioConfiguration</code>.  the ctxconfproxy.dll under
     * <code>path</code>.
     *
     * @param	ioConfiguration
     *			Configuration information for operation over various transports.
     * @param	transport
     *			Transport of the connection to use.
     * @param	server
     *			Server name or IP address.
     * @param	port
     *			integer specifying the port number
     * @param	sslRelayHost
     *			string specifying the relay host to use with SSL transport
     * @param	sslRelayPort
     *			integer specifying the relay port to use with SSL transport
     * @throws	WireException
     *			If there are network problems connecting to the server.
     */
    public ChunkIdsTransaction(IOConfig ioConfiguration,
			       String transport,
			       String server,
			       int port,
			       String sslRelayHost,
			       int sslRelayPort)
	throws WireException
    {
        super(ioConfiguration, transport, server, port, sslRelayHost, sslRelayPort);
    }

    /**
     * Sets the component instance identifier.
     *
     * @param	componentInstanceId
     *			String identifying the requesting component instance.
     */
    public void setComponentInstanceId(String componentInstanceId) {
        this.componentInstanceId = componentInstanceId;
    }

    /**
     * Sets in the component version.
     *
     * @param	componentVersion
     *			String identifying the version of the requesting component.
     */
    public void setComponentVersion(String componentVersion) {
        this.componentVersion = componentVersion;
    }

    /**
     * Returns the chunk identifiers supported by the component.
     * This method should only be called if getErrorId() returns null.
     *
     * @return	A String array of chunk identifiers that can be used to
     *			retrieve data from the component or null if called when
     *			getErrorId() does not return null.
     */
    public String[] getChunkIds() {
        // This is null until a successful TransactImpl. The array is the response's own field and
        // is not copied here.
        return chunkIds;
    }

    /**
     * Execute the transaction. Usually, this sends a request using
     * the parent class's <code>sendAndReceiveXmlMessage()</code> methods.
     * Then, utilizing the get methods, caller can can determine what occured.
     *
     * @throws	TransactionStatusException
     *			A server side error occured.
     * @throws	WireException
     *			A network error occured.
     */
    public void TransactImpl()
        throws TransactionStatusException, WireException
    {
        RequestChunkIds reqChunkIds = new RequestChunkIds();
        // Missing settings fail locally with IllegalArgumentException, before any request is sent.
        if (componentInstanceId == null) {
            throw new IllegalArgumentException("componentInstanceId not set");
        }
        if (componentVersion == null) {
            throw new IllegalArgumentException("componentVersion not set");
        }
        reqChunkIds.ComponentInstanceId = componentInstanceId;
        reqChunkIds.ComponentVersion = componentVersion;

        XmlMessage[] responses = sendAndReceiveXmlMessage(reqChunkIds);
        // Only the first response is examined, and any further responses are ignored.
        XmlMessage response = responses[0];

        if (response instanceof ResponseChunkIds) {
            ResponseChunkIds responseChunkIds = (ResponseChunkIds)response;
            // ErrorId is checked before NotRegistered, so a response carrying both is handled as
            // an error.
            if (responseChunkIds.ErrorId != null) {
                handleResponseError(responseChunkIds.ErrorId, null);
            } else if (responseChunkIds.NotRegistered != null) {
                // The server reports that this component instance is not registered. This surfaces
                // as a status failure rather than a wire error.
                throw new TransactionStatusException("NotRegistered");
            } else {
                chunkIds = responseChunkIds.ConfigurationChunkId;
            }
        } else if (response instanceof ResponseError) {
            handleResponseError(((ResponseError)response).ErrorId, null);
        } else {
            // Any other message type in first position is treated as a protocol syntax error.
            throw new WireException("BadCharlotteSyntax");
        }
    }
}
