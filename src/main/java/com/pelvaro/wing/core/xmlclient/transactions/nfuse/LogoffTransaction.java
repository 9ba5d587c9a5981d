/*
 * Logs off a user's sessions through the NFuse protocol. Every input arrives in the constructor.
 * TransactImpl first checks integrated-authentication support, then builds a
 * RequestLogoffUserSessions, sends it with the access token and checks the first response for
 * errors. Server type, client type and token are required, and a missing one stops the request
 * with an InternalException before anything is sent.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.AccessTokenConverter;
import com.pelvaro.xml.NFuseProtocol.Credentials;
import com.pelvaro.xml.NFuseProtocol.RequestLogoffUserSessions;
import com.pelvaro.xml.NFuseProtocol.ResponseError;
import com.pelvaro.xml.NFuseProtocol.ResponseLogoffUserSessions;
import com.pelvaro.xml.rt.XmlMessage;

public class LogoffTransaction extends AccessConditionTransaction {

    private String clientIdentifier;
    private String clientType;
    private String serverType;
    /**
     * True puts clientIdentifier in ClientName; false sends it as DeviceId with an empty
     * ClientName.
     */
    private boolean bUseClientName;    // name or deviceId
    private AccessToken accessToken;

    public LogoffTransaction(IOConfig ioConfig,
            MPSService mpsService,
            AccessToken accessToken,
            String clientIdentifier,
            String clientType,
            String serverType,
            boolean bUseClientName) throws WireException {
        super(ioConfig, mpsService);
        this.accessToken = accessToken;
        this.clientIdentifier = clientIdentifier;
        this.clientType = clientType;
        this.serverType = serverType;
        this.bUseClientName = bUseClientName;
    }

    public void TransactImpl() throws TransactionStatusException,
            WireException {

        // Capability discovery runs here only when integrated authentication is configured, before
        // any request is built.
        checkIntegratedAuthCapability(accessToken);

        RequestLogoffUserSessions request = constructRequestMessage();
        XmlMessage[] responses = sendAndReceiveXmlMessage(request, accessToken);
        processResponseMessage(responses);
    }

    private RequestLogoffUserSessions constructRequestMessage() throws TransactionStatusException, WireException {

        RequestLogoffUserSessions request = new RequestLogoffUserSessions();

        // ServerType
        if (serverType == null) {
            throw new InternalException("InternalError");
        } else {
            // Server type and client type are each sent as a one-element array.
            request.ServerType = new String[]{
                serverType
            };
        }

        // ClientType
        if (clientType == null) {
            throw new InternalException("InternalError");
        } else {
            request.ClientType = new String[]{
                clientType
            };
        }

        // Client identifier
        if (clientIdentifier != null) {
            // With a null identifier, neither ClientName nor DeviceId is set. For example,
            // identifier "dev1" with bUseClientName false gives ClientName "" and DeviceId "dev1".
            if (bUseClientName) {
                request.ClientName = clientIdentifier;
            } else {
                request.ClientName = "";
                request.DeviceId = clientIdentifier;
            }
        }

        // SessionContext
        request.SessionContext = buildSessionContext(conditions, farmName, farmId, ageSessionId);

        // Credentials
        if (accessToken != null) {
            // The SID flag comes from capability discovery and is true only for a Windows token
            // whose service lacks SID enumeration.
            boolean integratedAuthentication = getMPSService().getConnectionConfig().getIntegratedAuthentication();
            boolean requiresSids = queryServiceRequiresSids(accessToken);
            Credentials credentials = AccessTokenConverter.accessTokenToNFuseCredentials(accessToken, integratedAuthentication, requiresSids);
            request.Credentials = credentials;
        } else {
            throw new InternalException("InternalError");
        }

        return request;

    }

    private void processResponseMessage(XmlMessage[] responseMessages) throws TransactionStatusException, WireException {

        XmlMessage responseMessage = responseMessages[0];

        // A ResponseError has its error fields passed to handleResponseError, and any other
        // unexpected type raises a WireException.
        if (!(responseMessage instanceof ResponseLogoffUserSessions)) {
            // Expected responses
            if (responseMessage instanceof ResponseError) {
                ResponseError error = (ResponseError) responseMessage;
                handleResponseError(error.ErrorId, error.MPSError);
            } else {
                // We don't know what these responses are so bomb out
                // with a Wire error
                throw new WireException("BadCharlotteSyntax");
            }
        }

        // Expected response
        ResponseLogoffUserSessions logoff = (ResponseLogoffUserSessions) responseMessage;

        // A logoff response can still carry an ErrorId or MPSError, which is handed to
        // handleResponseError; there is no result to store.
        if (logoff.ErrorId != null
                || logoff.MPSError != null) {
            handleResponseError(logoff.ErrorId, logoff.MPSError);
        }
    }
}
