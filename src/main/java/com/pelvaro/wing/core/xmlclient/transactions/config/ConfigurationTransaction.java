package com.pelvaro.wing.core.xmlclient.transactions.config;

import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.xml.ConfigProtocol.ChunkUnavailable;
import com.pelvaro.xml.ConfigProtocol.ConfigurationChunk;
import com.pelvaro.xml.ConfigProtocol.RequestConfiguration;
import com.pelvaro.xml.ConfigProtocol.ResponseConfiguration;
import com.pelvaro.xml.ConfigProtocol.ResponseError;
import com.pelvaro.xml.rt.XmlMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Handles the Charlotte Configuration message exchange for registered
 * components.
 */
public class ConfigurationTransaction
    extends ConfigProtocolTransaction
{
    private String componentInstanceId = null;
    private String componentVersion = null;
    /**
     * When this is null, no ConfigurationChunkId list is put into the request at all.
     */
    private Set configurationChunkIds = null;

    /**
     * These are assigned only when the response carries the matching list, and are never cleared.
     * A response without chunks leaves them null, not empty.
     */
    private Map configurations = null;
    private Set unavailableChunks = null;



    /**
     * Constructor. Creates an HTTP connection using properties found
     * in <code>ioConfiguration</code>.  the ctxconfproxy.dll under
     * <code>path</code>.
     *
     * @param	ioConfiguration
     *			Configuration information for operation over various transports.
     * @param	server
     *			Server name or IP address.
     * @param	port
     *			integer specifying the port number
     * @throws	WireException
     *			If there are network problems connecting to the server.
     */
    public ConfigurationTransaction(IOConfig ioConfiguration,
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
     * Sets set of chunk identifiers used to specify what is returned
     * in the <code>getConfigurations()</code> method.
     *
     * @param	configurationChunkIds
     *			Set of chunk identifier to be used as part of the request.
     */
    public void setConfigurationChunkIds(Set configurationChunkIds) {
        this.configurationChunkIds = configurationChunkIds;
    }

    /**
     * Returns a set of configurations for an application component
     * for the specified list of chunk identifiers. This method
     * should only be called if getErrorId() returns null. The Map
     * returned maps the chunk identifier to the content of that
     * configuration chunk.
     *
     * @return	Map of chunk identifiers to configuration chunk contents.
     */
    public Map getConfigurations() {
        // This returns null before a successful transaction, or when the response listed no
        // chunks. Callers must check for null rather than for an empty map.
        return configurations;
    }

    /**
     * Returns a set of chunks unavailable at the time of the request
     * for the application component. The Set returned contains chunk
     * identifiers.
     *
     * @return	Set of chunks that are unavailable at the time of this request.
     */
    public Set getUnavailableChunks() {
        return unavailableChunks;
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
    public void TransactImpl() throws TransactionStatusException, WireException {
        RequestConfiguration reqConfig = new RequestConfiguration();
        if (componentInstanceId == null) {
            throw new IllegalArgumentException("componentInstanceId not set");
        }
        if (componentVersion == null) {
            throw new IllegalArgumentException("componentVersion not set");
        }
        reqConfig.ComponentInstanceId = componentInstanceId;
        reqConfig.ComponentVersion    = componentVersion;

        // Chunk ids are copied into an array in the Set's iteration order. Each element is cast to
        // String, so a non-String throws ClassCastException. A null id is rejected before anything
        // is sent.
        if (configurationChunkIds != null) {
            int count = configurationChunkIds.size();
            String[] ids = new String[count];
            Iterator idIter = configurationChunkIds.iterator();
            for (int i = 0; i < count; ++i) {
                String id = (String)idIter.next();
                if (id == null) {
                    throw new IllegalArgumentException("ids not allowed to be null");
                } else {
                    ids[i] = id;
                }
            }
            reqConfig.ConfigurationChunkId = ids;
        }

        XmlMessage[] responses = sendAndReceiveXmlMessage(reqConfig);
        // Only the first response is examined.
        XmlMessage response = responses[0];

        if (response instanceof ResponseConfiguration) {
            ResponseConfiguration r = (ResponseConfiguration)response;
            // ErrorId takes precedence over NotRegistered, which takes precedence over the
            // returned data.
            if (r.ErrorId != null) {
                handleResponseError(r.ErrorId, null);
            } else if (r.NotRegistered != null) {
                throw new TransactionStatusException("NotRegistered");
            } else {
                // retreive ConfigurationChunk's
                ConfigurationChunk[] configData = r.ConfigurationChunk;
                if (configData != null) {
                    // This map is keyed by chunk id, so a repeated id in the response keeps only
                    // the last content. For example, chunks a and b with c unavailable give
                    // configurations {a, b} and unavailableChunks {c}.
                    configurations = new HashMap();
                    for (int i = 0; i < configData.length; ++i) {
                        configurations.put(configData[i].id, configData[i].ConfigurationChunk);
                    }
                }

                // retreive unavailable chunks
                ChunkUnavailable[] unavailData = r.ChunkUnavailable;
                if (unavailData != null) {
                    // Only the ids of unavailable chunks are kept.
                    unavailableChunks = new HashSet();
                    for (int i = 0; i < unavailData.length; ++i) {
                        unavailableChunks.add(unavailData[i].id);
                    }
                }
            }
        } else if (response instanceof ResponseError) {
            // A generic protocol error is passed to the shared handler with its error id.
            ResponseError r = (ResponseError)response;
            handleResponseError(r.ErrorId, null);
        } else {
            throw new WireException("BadCharlotteSyntax");
        }
    }
}
