/*
 * Requests a launch reference for a ticket tag over the NFuse protocol. Callers set the ticket tag
 * and, optionally, the launch type, device id, time to live and access token through the setters.
 * TransactImpl then builds a RequestLaunchRef, sends it and stores the returned reference for
 * getLaunchReference. The ticket tag is required, and credentials are added only when a token has
 * been set, in a form chosen by the launch type. A first response that is neither
 * ResponseLaunchRef nor ResponseError raises a WireException, and ProtocolFallBack always fails.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.AccountIdentity;
import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.AllUserToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.AccessTokenConverter;
import com.pelvaro.xml.NFuseProtocol.Credentials;
import com.pelvaro.xml.NFuseProtocol.Domain;
import com.pelvaro.xml.NFuseProtocol.RequestLaunchRef;
import com.pelvaro.xml.NFuseProtocol.ResponseError;
import com.pelvaro.xml.NFuseProtocol.ResponseLaunchRef;
import com.pelvaro.xml.rt.XmlMessage;

public class LaunchReferenceTransaction extends AccessConditionTransaction {

    /**
     * Compared case-insensitively with "ICA" to choose the credentials form; any other value, null
     * included, takes the RADE path.
     */
    private String launchType;
    private String deviceIdentifier;
    private String ticketTag;
    private String timeToLive;
    private AccessToken accessToken;
    /**
     * Stays null until TransactImpl reads a ResponseLaunchRef, and each run overwrites it.
     */
    private String launchReference;

    public LaunchReferenceTransaction(IOConfig io, MPSService service) throws WireException {
        super(io, service);

    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public void setLaunchType(String launchType) {
        this.launchType = launchType;

    }

    public void setTicketTag(String ticketTag) {
        this.ticketTag = ticketTag;
    }

    public void setTimeToLive(String ttl) {
        this.timeToLive = ttl;
    }

    public void TransactImpl() throws TransactionStatusException, WireException {

        // Construct a RequestLaunchRef message
        RequestLaunchRef requestLaunchRef = new RequestLaunchRef();

        // Checked before the message is filled or sent: a null or empty tag stops the transaction
        // with an InternalException, so setTicketTag must be called first.
        if (ticketTag == null || ticketTag.length() <= 0) {
            throw new InternalException("NoTicketTag");
        }

        requestLaunchRef.TicketTag = ticketTag;
        requestLaunchRef.LaunchRefType = launchType;
        requestLaunchRef.DeviceId = deviceIdentifier;

        // session context for message if available
        requestLaunchRef.SessionContext = buildSessionContext(conditions, farmName, farmId, ageSessionId);

        // When no time to live was set, TimetoLive keeps whatever value a new RequestLaunchRef
        // starts with.
        if (timeToLive != null) {
            requestLaunchRef.TimetoLive = timeToLive;
        }

        if (accessToken != null) {
            Credentials creds = null;

            // Calling equalsIgnoreCase on the literal tolerates a null launch type, so "ica"
            // builds ICA credentials while null or "RADE" goes to makeRadeCredentialsReference.
            if ("ICA".equalsIgnoreCase(launchType)) {
                creds = makeIcaCredentialsReference(accessToken);
            } else { //RADE assumed
                creds = makeRadeCredentialsReference(accessToken);
            }

            // This can be null when the RADE builder returns null, in which case the request
            // carries no credentials.
            requestLaunchRef.Credentials = creds;
        }

        // Send the message
        XmlMessage[] messages = sendAndReceiveXmlMessage(requestLaunchRef);

        // Only the first response message is examined.
        XmlMessage message = messages[0];
        if (message instanceof ResponseLaunchRef) {
            ResponseLaunchRef responseLaunchRef = (ResponseLaunchRef) message;

            if (responseLaunchRef.ErrorId != null
                    || responseLaunchRef.MPSError != null) {
                // Error fields found in an otherwise valid response are handed to
                // handleResponseError before the reference is read.
                handleResponseError(responseLaunchRef.ErrorId, responseLaunchRef.MPSError);
            }

            launchReference = responseLaunchRef.LaunchRef;

        } else if (message instanceof ResponseError) {
            ResponseError responseError = (ResponseError) message;
            handleResponseError(responseError.ErrorId, responseError.MPSError);
        } else {
            throw new WireException("BadCharlotteSyntax");
        }
    }

    public String getLaunchReference() {
        return launchReference;
    }

    /**
     * A server with a lower protocol version is refused instead of downgraded, so both version
     * numbers are ignored.
     */
    public void ProtocolFallBack(int majorVersion, int minorVersion) throws WireException {
        throw new WireException("NFuseServerLowerVersion");
    }

    /**
     * Builds a user name and domain block from the token's RADE account identity. It returns null
     * for an AllUserToken or when no identity can be derived, and the request then goes out
     * without credentials.
     */
    private Credentials makeRadeCredentialsReference(AccessToken accessToken) {

        Credentials credentials = new Credentials();

        if (accessToken instanceof AllUserToken) {
            credentials = null;
        } else {

            AccountIdentity accountIdentity = AccessTokenConverter.getRadeAccountIdentity(accessToken);
            if (accountIdentity == null) {
                credentials = null;
            } else {
                credentials.UserName = accountIdentity.getAccount();
                credentials.Domain = new Domain();
                credentials.Domain.Domain = accountIdentity.getAuthority();
                credentials.Domain.type = accountIdentity.getAuthorityType();
            }
        }
        return credentials;
    }

    /**
     * Delegates to the converter with the service's integrated-authentication setting, the SID
     * requirement from capability discovery and a final false argument. The SID query uses the
     * accessToken field, which is the same object TransactImpl passes in.
     */
    private Credentials makeIcaCredentialsReference(AccessToken accessToken) throws TransactionStatusException, WireException {
        return AccessTokenConverter.accessTokenToNFuseCredentials(
                accessToken,
                getMPSService().getConnectionConfig().getIntegratedAuthentication(),
                queryServiceRequiresSids(this.accessToken),
                false);

    }
}
