package com.pelvaro.wing.core.xmlclient.transactions.config;

import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.xml.ConfigProtocol.ComponentRegInfo;
import com.pelvaro.xml.ConfigProtocol.RequestRegistration;
import com.pelvaro.xml.ConfigProtocol.ResponseError;
import com.pelvaro.xml.ConfigProtocol.ResponseRegistration;
import com.pelvaro.xml.rt.XmlMessage;

import java.util.Iterator;
import java.util.Map;

/**
 * Handles the Charlotte ComponentRegInfo message exchange for
 * registering the application component
 */
public class RegistrationTransaction
    extends ConfigProtocolTransaction
{
    private String componentInstanceId = null;
    private String componentVersion = null;
    /**
     * This map is optional and may be null. When present, every key and value must be a non-null
     * String, or the request is refused before sending.
     */
    private Map componentRegInfo = null;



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
    public RegistrationTransaction(IOConfig ioConfiguration,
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
     * Sets map of arbitrary name/value pairs for providing registration information.
     *
     * @param	componentRegInfo
     *			String to String map providing information for registering an
     *			application component.
     */
    public void setComponentRegInfo(Map componentRegInfo) {
        this.componentRegInfo = componentRegInfo;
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
        RequestRegistration reqRegInfo = new RequestRegistration();

        // Missing settings fail locally with IllegalArgumentException, and no request goes out.
        if (componentInstanceId == null) {
            throw new IllegalArgumentException("componentInstanceId not set");
        }
        if (componentVersion == null) {
            throw new IllegalArgumentException("componentVersion not set");
        }

        reqRegInfo.ComponentInstanceId = componentInstanceId;
        reqRegInfo.ComponentVersion    = componentVersion;

        // Each map entry becomes one ComponentRegInfo element, in key-set iteration order. For
        // example, a map of "site" to "east" yields one element with key "site" and content
        // "east".
        if (componentRegInfo != null) {
            int count = componentRegInfo.size();
            ComponentRegInfo[] regInfo = new ComponentRegInfo[count];
            Iterator keyIter = componentRegInfo.keySet().iterator();
            for (int i = 0; i < count; ++i) {
                regInfo[i] = new ComponentRegInfo();
                String key = (String)keyIter.next();
                // A null key or value aborts the whole request and discards the partly built
                // array. A non-String key or value throws ClassCastException instead.
                if (key == null) {
                    throw new IllegalArgumentException("keys cannot be null");
                } else {
                    regInfo[i].key = key;
                }
                // The key comes from keySet, so a null here means the key is mapped to null, not
                // that it is absent.
                String value = (String)componentRegInfo.get(key);
                if (value == null) {
                    throw new IllegalArgumentException("values cannot be null");
                } else {
                    regInfo[i].ComponentRegInfo = value;
                }
            }
            reqRegInfo.ComponentRegInfo = regInfo;
        }

        XmlMessage[] responses = sendAndReceiveXmlMessage(reqRegInfo);
        // Only the first response is examined.
        XmlMessage response = responses[0];

        if (response instanceof ResponseRegistration) {
            ResponseRegistration regResp = (ResponseRegistration)response;
            // Success carries no payload. A ResponseRegistration without ErrorId simply returns.
            if (regResp.ErrorId != null) {
                handleResponseError(regResp.ErrorId, null);
            }
        } else if (response instanceof ResponseError) {
            ResponseError r = (ResponseError)response;
            handleResponseError(r.ErrorId, null);
        } else {
            // Any other message type in first position is treated as a protocol syntax error.
            throw new WireException("BadCharlotteSyntax");
        }
    }
}
