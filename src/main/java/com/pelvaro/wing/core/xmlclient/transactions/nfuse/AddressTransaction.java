package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.GuestToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.NFuseDtd;
import com.pelvaro.wing.core.xmlclient.types.AddressType;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.AccessTokenConverter;
import com.pelvaro.wing.core.xmlclient.util.NameValuePair;
import com.pelvaro.xml.NFuseProtocol.ClientAddress;
import com.pelvaro.xml.NFuseProtocol.ClientCookie;
import com.pelvaro.xml.NFuseProtocol.HostId;
import com.pelvaro.xml.NFuseProtocol.Name;
import com.pelvaro.xml.NFuseProtocol.RequestAddress;
import com.pelvaro.xml.NFuseProtocol.ResponseAddress;
import com.pelvaro.xml.NFuseProtocol.ResponseError;
import com.pelvaro.xml.NFuseProtocol.SSLRelayAddress;
import com.pelvaro.xml.NFuseProtocol.ServerAddress;
import com.pelvaro.xml.NFuseProtocol.SessionName;
import com.pelvaro.xml.rt.XmlMessage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The 'RequestAddress' transaction.
 */
public class AddressTransaction extends NFuseProtocolTransaction {

    //Request input-values
    private String nameToResolve;
    private String resourceFriendlyName;
    private String clientName;
    private String clientAddress;
    private String clientAddressType;
    private boolean alternate;
    private boolean noLoadBias;
    private AccessToken accessToken;
    private String cgpAddress = null;
    private AddressType cgpAddressType = null;
    private String serverAddress;
    private AddressType serverAddressType;
    private String sslRelayAddress;
    private AddressType sslRelayAddressType;

    
    private String ticketTag;
    private String addressType;
    private NameValuePair[] clientCookies = null;

    private String retryKey = null;
    //Identify an existing session to redirect to
    private String hostId = null;
    private String hostIdType = null;
    private String sessionId = null;

    private String clientType;

    /**
     * A default RetryDelayHint of five-seconds, if not specified in the
     * <tt>ResponseAddress</tt> from the MPSService
     */
    private static final int DEFAULT_RETRY_DELAY_HINT = 5;

    /**
     * @param ioConfig IOConfig
     * @param connection Connection which owns the transaction
     * @param addrType the requested server address type
     * @throws WireException 
     */
    public AddressTransaction(IOConfig ioConfig, MPSService connection, String addrType) 
        throws WireException
    {
        super(ioConfig, connection);
        this.addressType = addrType;
    }

    /**
     * Set the published application 
     * @param publishedApp
     */
    public void setNameToResolve(String publishedApp) {
        this.nameToResolve = publishedApp;
    }
    
    /**
     * @param friendlyName the friendly name of the resource the address is 
     *        being resolved for.
     */
    public void setResourceFriendlyName(String friendlyName) {
    	this.resourceFriendlyName = friendlyName;
    }

    /**
     * Set the access token to use in the request.
     * 
     * @param token the access token
     */
    public void setAccessToken(AccessToken token) {
        this.accessToken = token;
    }

    /**
     * Set the client name
     * @param clientName
     */
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * Set the flag to return alternate address
     * @param alternate
     */
    public void setAlternate(boolean alternate) {
        this.alternate = alternate;
    }

    /**
     * Set whether or not to apply load-biasing
     * @param noLoadBias
     */
    public void setNoLoadBiasFlag(boolean noLoadBias) {
        this.noLoadBias = noLoadBias;
    }


    /**
     * Set the client address
     * @param clientAddress
     */
    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }

    /**
     * Set the client address type
     * @param clientAddressType
     */
    public void setClientAddressType(String clientAddressType) {
        this.clientAddressType = clientAddressType;
    }

    /**
     * Set the HostId for retrieving the address
     * to redirect to an existing session.<br>
     *
     * Related methods: {@link #setHostIdType(String)} and {@link #setSessionId(String)} <br>
     *
     * @param hostId
     */
    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    /**
     * Set the HostIdType for retrieving the address
     * to redirect to an existing session.<br>
     *
     * Related methods: {@link #setHostId(String)} and {@link #setSessionId(String)} <br>
     *
     * @param hostIdType
     */
    public void setHostIdType(String hostIdType) {
       this.hostIdType = hostIdType;
    }

    /**
     * Set the SessionId for retrieving the address
     * to redirect to an existing session.<br>
     *
     * Related methods: {@link #setHostIdType(String)} and {@link #setHostId(String)} <br>
     *
     * @param sessionId
     */       
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    
    /**
     * Set the client cookies.
     * @param cookies
     */
    public void setClientCookies(NameValuePair[] cookies) {
        this.clientCookies = cookies;
    }

    /**
     * Set the ClientType.
     *
     * @param clientType who or what is requesting the information.
     */
    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * Set the RetryKey on the transaction for asynch behaviour
     *
     * @param retryKey
     */
    public void setRetryKey(String retryKey) {
        this.retryKey = retryKey;
    }

    /**
     * Transaction implementation
     * @exception TransactionStatusException
     * @exception InternalException
     * @exception WireException
     */
    public void TransactImpl() throws TransactionStatusException, WireException
    {
        // Check that the AccessToken can be used with integrated authentication.
        checkIntegratedAuthCapability(this.accessToken);

        RequestAddress request = new RequestAddress();

        // A name must be set with setNameToResolve. Without one, nothing is sent and an
        // InternalException is thrown.
        if(this.nameToResolve == null) {
            throw new InternalException("InternalError");
        }

        Name name = new Name();
        // The session-redirect form is used only when hostId, hostIdType and sessionId are all
        // set. If any one is missing, the request falls back to a plain AppName lookup and the
        // other two are ignored.
        if ((hostId != null) && (hostIdType != null) && (sessionId != null)) {
            HostId hostIdElement = new HostId();
            hostIdElement.type = hostIdType;
            hostIdElement.HostId = hostId;

            SessionName sessionNameElement = new SessionName();
            sessionNameElement.InName = nameToResolve;
            sessionNameElement.HostId =  hostIdElement;
            sessionNameElement.SessionId = sessionId;

            name.SessionName = sessionNameElement;
        } else {
            name.AppName = this.nameToResolve;
        }
        request.Name = name;

        if(this.clientName != null) {
            request.ClientName = this.clientName;
        }

        if(this.clientType != null) {
            request.ClientType = this.clientType;
        }

        // A client address is sent only when both the address and its type are set.
        if(this.clientAddress != null && this.clientAddressType != null) {
            ClientAddress clientAddr = new ClientAddress();
            clientAddr.addresstype = this.clientAddressType;
            clientAddr.ClientAddress = this.clientAddress;
            request.ClientAddress = clientAddr;
        }

        ServerAddress serverAddr = new ServerAddress();
        // The address type always comes from the constructor argument, whatever the response
        // returns.
        serverAddr.addresstype = this.addressType;
        request.ServerAddress = serverAddr;

        // client cookies
        if (this.clientCookies != null) {
            // The cookie array matches the input length and order, with one name/value pair per
            // element.
            request.ClientCookie = new ClientCookie[this.clientCookies.length];
            for (int i = 0; i < this.clientCookies.length; i++) {
                ClientCookie clientCookie = new ClientCookie();
                clientCookie.name = this.clientCookies[i].getName();
                clientCookie.ClientCookie = this.clientCookies[i].getValue();
                request.ClientCookie[i] = clientCookie;
            }
        }

        // The capacity of 2 matches the two possible flags. Flags stays unset, not empty, when
        // neither flag applies.
        ArrayList<String> flags = new ArrayList<String>(2);
        if(this.alternate)
            flags.add(NFuseDtd.Flags_alt_addr);
        if(this.noLoadBias)
            flags.add(NFuseDtd.Flags_no_load_bias);
        if(flags.size() > 0)
            request.Flags = flags.toArray(new String[flags.size()]);

        //Don't append AccessToken for Guest Users -- No credentials at all are sent in those cases.
        if(accessToken != null && !(accessToken instanceof GuestToken)) {
            // The form of the credentials depends on both the connection's
            // integrated-authentication setting and whether the query service needs SIDs.
            boolean integratedAuthentication = getMPSService().getConnectionConfig().getIntegratedAuthentication();
            boolean queryServiceSids = queryServiceRequiresSids(accessToken);

            request.Credentials = AccessTokenConverter.accessTokenToNFuseCredentials(accessToken, integratedAuthentication, queryServiceSids);
        }
        //Associate a retry-key
        if(retryKey != null) {
            request.RetryKey = retryKey;
        }
        // Only the first message of the reply is examined.
        XmlMessage responseXmlMessage = sendAndReceiveXmlMessage(request, accessToken)[0];

        if (responseXmlMessage instanceof ResponseAddress) {

            ResponseAddress respAddress = (ResponseAddress)responseXmlMessage;

            // A ResponseAddress can still carry an error, signalled by a non-null ErrorId.
            if (respAddress.ErrorId != null) {
                if (respAddress.ErrorId.equals(NFuseDtd.ErrorId_retry_required)) {
                    // The response RetryKey is passed on under "RetryKey" so a later attempt can
                    // send it back through setRetryKey.
                    HashMap<String, Object> retryInfo = new HashMap<String, Object>(3);
                    // A RetryDelayHint of zero or less is replaced by the default. For example, a
                    // hint of 0 gives 5, and a hint of 12 stays 12.
                    Integer delayHint = new Integer(DEFAULT_RETRY_DELAY_HINT);
                    if (respAddress.RetryDelayHint > 0)
                        delayHint = new Integer(respAddress.RetryDelayHint);
                    retryInfo.put("RetryDelayHint", delayHint);
                    retryInfo.put("RetryReason", respAddress.RetryReason);
                    retryInfo.put("RetryKey", respAddress.RetryKey);

                    handleResponseError(NFuseDtd.ErrorId_retry_required, retryInfo);
                }
                else if (respAddress.ErrorId.equals(NFuseDtd.ErrorId_no_available_workstation) ||
                         respAddress.ErrorId.equals(NFuseDtd.ErrorId_connection_refused) ||
                         respAddress.ErrorId.equals(NFuseDtd.ErrorId_workstation_in_maintenance)) {
                    // The friendly name is preferred in the error message, with the requested name
                    // as the fallback. The user identity comes from the access token.
                    String resource = this.resourceFriendlyName != null ? this.resourceFriendlyName
                                                                        : this.nameToResolve;
                    String[] errorMsgArgs = {accessToken.getUserIdentity(), resource};
                    handleResponseError(respAddress.ErrorId, errorMsgArgs);
                }
                else {
                    // Any other error id is reported with the server's MPSError detail.
                    handleResponseError(respAddress.ErrorId, respAddress.MPSError);
                }
            }

            ServerAddress respServerAddr = respAddress.ServerAddress;
            SSLRelayAddress sslRelayAddr = respAddress.SSLRelayAddress;

            // When the response has no SSL relay address, the address is reset to null, but
            // sslRelayAddressType is left as it was.
            if (sslRelayAddr != null) {
                sslRelayAddress = sslRelayAddr.SSLRelayAddress;
                sslRelayAddressType = AddressType.parse(sslRelayAddr.addresstype);
            }
            else {
                sslRelayAddress = null;
            }

            serverAddress = respServerAddr.ServerAddress;
            serverAddressType = AddressType.parse(respServerAddr.addresstype);
            ticketTag = respAddress.TicketTag;

            // The CGP fields are only assigned when the response has a CGP address, and otherwise
            // keep their current values, which start as null.
            if(respAddress.CGPAddress != null) {
                cgpAddress = respAddress.CGPAddress.CGPAddress;
                cgpAddressType = AddressType.parse(respAddress.CGPAddress.addresstype);
            }
        } else if (responseXmlMessage instanceof ResponseError) {
                // A top-level ResponseError reply is reported with its ErrorId and MPSError.
                ResponseError respError = (ResponseError)responseXmlMessage;
                handleResponseError(respError.ErrorId, respError.MPSError);
        } else {
            // Report a "Badly formatted CHARLOTTE message"
            throw new WireException("BadCharlotteSyntax");
        }
    }

    /**
     * Return the server address.
     * @return the server address
     */
    public String getServerAddress() {
        return this.serverAddress;
    }

    /**
     * Return the server address type.
     * @return the server address type
     */
    public AddressType getServerAddressType() {
        return this.serverAddressType;
    }
    
    /**
     * Return the SSL relay address.
     * @return SSL relay address
     */
    public String getSSLRelayAddress() {
        return this.sslRelayAddress;
    }

    /**
     * Return the SSL relay address type.
     * @return SSL relay address type
     */
    public AddressType getSSLRelayAddressType() {
        return this.sslRelayAddressType;
    }

    /**
     * Return the ticket tag.
     * @return the ticket tag
     */
    public String getTicketTag() {
        return this.ticketTag;
    }

    /**
     * Return the CGP address -- This will be null if the response has no CGP address
     * @return String CGP host-address
     */
    public String getCGPAddress() {
        return this.cgpAddress;
    }

    /**
     * Return the CGP address type -- This will be null if the response has no CGP address
     * @return AddressType The CGP AddressType
     */
    public AddressType getCGPAddressType() {
        return this.cgpAddressType;
    }
}
