/*
 * Asks the NFuse service for a user's reconnectable sessions and collects them as App objects. The
 * constructor takes every input. TransactImpl checks integrated-authentication capability, builds
 * a RequestReconnectSessionData, sends it with the access token and walks the responses. Session
 * entries found in each response's data sets are appended to appDataList, which
 * getReconnectAppData returns. A workspace-reconnect-incomplete error is not passed on as an error
 * but recorded in workspaceControlPartialFailure. Server type, client type and token are required
 * before sending.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.NFuseDtd;
import com.pelvaro.wing.core.xmlclient.types.App;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.AccessTokenConverter;
import com.pelvaro.xml.NFuseProtocol.AppData;
import com.pelvaro.xml.NFuseProtocol.AppDataSet;
import com.pelvaro.xml.NFuseProtocol.Credentials;
import com.pelvaro.xml.NFuseProtocol.RequestReconnectSessionData;
import com.pelvaro.xml.NFuseProtocol.ResponseError;
import com.pelvaro.xml.NFuseProtocol.ResponseReconnectSessionData;
import com.pelvaro.xml.rt.XmlMessage;

import java.util.Vector;

public class ReconnectTransaction extends AccessConditionTransaction {

    /**
     * These are the session type values sent in the request: disconnected sessions are always
     * asked for, and active ones only when bWithActiveSessions is set.
     */
    private static final String SESSION_TYPE_ACTIVE = "active";
    private static final String SESSION_TYPE_DISCONNECTED = "disconnected";
    private String clientIdentifier;
    private String clientType;
    private String serverType;
    private boolean bUseClientName;
    private boolean bWithActiveSessions;
    private AccessToken accessToken;
    /**
     * Accumulates across responses and is never cleared, so a second TransactImpl on the same
     * object appends to the first run's list.
     */
    private Vector appDataList = new Vector();
    /**
     * Set only when a response that carries data sets also carries the
     * workspace-reconnect-incomplete error.
     */
    private boolean workspaceControlPartialFailure = false;

    public ReconnectTransaction(IOConfig ioConfig,
            MPSService mpsService,
            AccessToken accessToken,
            String clientIdentifier,
            String clientType,
            String serverType,
            boolean bWithActiveSessions,
            boolean bUseClientName) throws WireException {
        super(ioConfig, mpsService);
        this.accessToken = accessToken;
        this.clientIdentifier = clientIdentifier;
        this.clientType = clientType;
        this.serverType = serverType;
        this.bWithActiveSessions = bWithActiveSessions;
        this.bUseClientName = bUseClientName;
    }

    public void TransactImpl() throws TransactionStatusException,
            WireException {

        // When integrated authentication is configured, the service's support for it is confirmed
        // before the request is built.
        checkIntegratedAuthCapability(accessToken);

        RequestReconnectSessionData request = constructRequestMessage();
        XmlMessage[] responses = sendAndReceiveXmlMessage(request, accessToken);
        processResponseMessage(responses);

    }
    
    /**
     * Returns the vector of apps to which a reconnect has been performed
     */
    public Vector getReconnectAppData() {
        return appDataList;
    }
    
    /**
     * Returns if there was a partial workspace control failure
     */
    public boolean getWorkspaceControlPartialFailure() {
        return workspaceControlPartialFailure;
    }

    private RequestReconnectSessionData constructRequestMessage() throws TransactionStatusException, WireException {

        RequestReconnectSessionData request = new RequestReconnectSessionData();

        // ServerType
        if (serverType == null) {
            throw new InternalException("InternalError");
        } else {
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

        // SessionContext
        request.SessionContext = buildSessionContext(conditions, farmName, farmId, ageSessionId);

        // Client identifier
        if (clientIdentifier != null) {
            // With a null identifier, neither field is set; otherwise bUseClientName chooses
            // between ClientName and DeviceId, with an empty ClientName in the DeviceId case.
            if (bUseClientName) {
                request.ClientName = clientIdentifier;
            } else {
                request.ClientName = "";
                request.DeviceId = clientIdentifier;
            }
        }

        // SessionType
        if (bWithActiveSessions) {
            // For example, bWithActiveSessions true sends ["active", "disconnected"], and false
            // sends only ["disconnected"].
            request.SessionType = new String[]{
                SESSION_TYPE_ACTIVE, SESSION_TYPE_DISCONNECTED
            };
        } else {
            request.SessionType = new String[]{
                SESSION_TYPE_DISCONNECTED
            };
        }

        // Credentials
        if (accessToken != null) {
            // The SID flag is true only for a Windows token whose service lacks SID enumeration.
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

        XmlMessage responseMessage;
        // The loop stops only at the first null entry in the response array.
        for (int index = 0; (responseMessage = responseMessages[index]) != null; index++) {
            
            // A ResponseError goes to handleResponseError, and any other non-reconnect message
            // raises a WireException.
            if (!(responseMessage instanceof ResponseReconnectSessionData)) {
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
            ResponseReconnectSessionData reconnect = (ResponseReconnectSessionData) responseMessage;
            
            if (reconnect.ErrorId != null || reconnect.MPSError != null) {
                // We do not want to error if an error of WorkspaceReconnectIncomplete is received
                if (reconnect.ErrorId == null || !reconnect.ErrorId.equalsIgnoreCase("workspace-reconnect-incomplete")) {
                    handleResponseError(reconnect.ErrorId, reconnect.MPSError);
                }
            }

            // Loop through datasets and add the session datasets
            if (null != reconnect.AppDataSet) {
                int numSets = reconnect.AppDataSet.length;
                for (int appDataSetIndex = 0; appDataSetIndex < numSets; appDataSetIndex++) {
                    AppDataSet appDataSet = reconnect.AppDataSet[appDataSetIndex];
                    // Null data sets, null AppData arrays and null entries are skipped, and only
                    // entries whose type matches NFuseDtd.AppDataType_session become App objects.
                    if (null != appDataSet && null != appDataSet.AppData) {
                        int numApps = appDataSet.AppData.length;
                        for (int appDataIndex = 0; appDataIndex < numApps; appDataIndex++) {
                            AppData appData = appDataSet.AppData[appDataIndex];
                            if (null != appData && appData.type.equalsIgnoreCase(NFuseDtd.AppDataType_session)) {
                                // InName fills both of the first two App arguments, followed by
                                // host id, host id type, session id and server type.
                                App app = new App(appData.InName, appData.InName,
                                        appData.HostId.HostId, appData.HostId.type,
                                        appData.SessionId, appData.ServerType);
                                appDataList.addElement(app);
                            }
                        }
                    }
                }
                
                // Check for partial failure.
                // In this case, we will return the list, but also return the partial failure status.
                if (reconnect.ErrorId != null && reconnect.ErrorId.equalsIgnoreCase("workspace-reconnect-incomplete")) {
                    workspaceControlPartialFailure = true;
                }
            }
        }
    }

    
}
