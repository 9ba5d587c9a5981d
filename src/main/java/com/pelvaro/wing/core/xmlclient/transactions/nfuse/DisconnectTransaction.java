/*
 * Sends a request to disconnect a user's sessions and checks the reply. All parameters are fixed
 * at construction. TransactImpl first checks integrated-authentication capability, then builds the
 * request with constructRequestMessage and hands the replies to processResponseMessage. Server
 * type, client type and the access token must be non-null, otherwise InternalException is thrown
 * before anything is sent.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.AccessTokenConverter;
import com.pelvaro.xml.NFuseProtocol.RequestDisconnectUserSessions;
import com.pelvaro.xml.NFuseProtocol.ResponseDisconnectUserSessions;
import com.pelvaro.xml.NFuseProtocol.ResponseError;
import com.pelvaro.xml.rt.XmlMessage;

/**
 * Transaction that implements the user session disconnection mechanism.
 * 
 */
public class DisconnectTransaction extends AccessConditionTransaction {
  private AccessToken accessToken;

  private String clientIdentifier;

  private String clientType;

  private String serverType;

  /**
   * Chooses whether clientIdentifier is sent as the client name or as the device id.
   */
  private boolean bUseClientName;

  public DisconnectTransaction(final IOConfig ioconfig, final MPSService source, final AccessToken accessToken,
      final String clientIdentifier, final String clientType, final String serverType, final boolean bUseClientName)
      throws WireException {
    super(ioconfig, source);
    this.accessToken = accessToken;
    this.clientIdentifier = clientIdentifier; // device id or client name
    this.clientType = clientType;
    this.serverType = serverType; // server type
    this.bUseClientName = bUseClientName;
  }

  /**
   * Overrides TransactImpl
   */
  public void TransactImpl() throws TransactionStatusException, WireException {
    // Integrated authentication can mean one of several types of
    // credentials, so check which mechanism the XML service supports.

    checkIntegratedAuthCapability(this.accessToken);
    // The capability check runs before the request is built, and the same token goes both into the
    // credentials and to the send call.
    processResponseMessage(sendAndReceiveXmlMessage(constructRequestMessage(), this.accessToken));
  }

  private RequestDisconnectUserSessions constructRequestMessage()
      throws TransactionStatusException, WireException {
    final RequestDisconnectUserSessions request = new RequestDisconnectUserSessions();

    // ServerType
    if (this.serverType == null)
      throw new InternalException("InternalError");
    request.ServerType = new String[] { this.serverType };

    // ClientType
    if (this.clientType == null)
      throw new InternalException("InternalError");
    request.ClientType = new String[] { this.clientType };

    // With a null identifier neither ClientName nor DeviceId is set; with bUseClientName false,
    // ClientName is sent as an empty string and the identifier goes in DeviceId.
    if (clientIdentifier != null) {
      if (this.bUseClientName) {
        request.ClientName = clientIdentifier;
      } else {
        request.ClientName = "";
        request.DeviceId = clientIdentifier;
      }
    }

    // SessionContext
    request.SessionContext = buildSessionContext(this.conditions, this.farmName, this.farmId, this.ageSessionId);

    // Credentials
    if (this.accessToken != null) {
      // Credentials depend on the connection's integrated-authentication setting and on whether
      // the service accepts SID-only credentials.
      final boolean integratedAuth = getMPSService().getConnectionConfig().getIntegratedAuthentication();
      final boolean isSidOnlyCredentialsAllowed = queryServiceRequiresSids(this.accessToken);
      request.Credentials = AccessTokenConverter.accessTokenToNFuseCredentials(this.accessToken, integratedAuth,
          isSidOnlyCredentialsAllowed);
    } else
      throw new InternalException("InternalError");

    return request;
  }

  private void processResponseMessage(final XmlMessage[] responseArray) throws TransactionStatusException,
      WireException {
    // Only the first reply is examined; anything other than a disconnect response or a
    // ResponseError raises WireException.
    final XmlMessage thisResponse = responseArray[0];

    if (!(thisResponse instanceof ResponseDisconnectUserSessions)) {
      if (!(thisResponse instanceof ResponseError))
        throw new WireException("BadCharlotteSyntax");
      final ResponseError responseError = (ResponseError) thisResponse;
      handleResponseError(responseError.ErrorId, responseError.MPSError);
    }

    final ResponseDisconnectUserSessions response = (ResponseDisconnectUserSessions) thisResponse;

    // A disconnect response can still report ErrorId or MPSError, which is passed to
    // handleResponseError; otherwise the method returns without storing anything.
    if (response.ErrorId != null || response.MPSError != null) {
      handleResponseError(response.ErrorId, response.MPSError);
    }
  }

}
