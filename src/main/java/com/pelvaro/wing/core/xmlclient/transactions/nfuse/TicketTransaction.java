/*
 * Obtains an authentication ticket from the NFuse service and wraps it in an MPSAuthTicket.
 * Callers set the token, ticket type, tag, launch reference and time to live, then run
 * TransactImpl. It checks integrated-authentication capability and builds credentials from the
 * token, which must carry a password or link authentication; it also requires a non-empty tag. It
 * then sends the RequestTicket and keeps the result for getTicket.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.AccountIdentity;
import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.MPSAuthTicket;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.AccessTokenConverter;
import com.pelvaro.xml.NFuseProtocol.Credentials;
import com.pelvaro.xml.NFuseProtocol.RequestTicket;
import com.pelvaro.xml.NFuseProtocol.ResponseError;
import com.pelvaro.xml.NFuseProtocol.ResponseTicket;
import com.pelvaro.xml.NFuseProtocol.TicketType;
import com.pelvaro.xml.rt.XmlMessage;

/**
 * Class that implements the ticket transaction
 */
public class TicketTransaction extends AccessConditionTransaction {

    /**
     * Null until a ResponseTicket has been processed.
     */
    private MPSAuthTicket ticket;
    private String ticketType;
    private AccessToken accessToken;
    private String ticketTag;
    private String launchReference;
    private String timeToLive;

    public TicketTransaction(IOConfig io, MPSService service) throws WireException {
        super(io, service);
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void setLaunchReference(String lr) {
        this.launchReference = lr;
    }

    public void setTicketTag(String tag) {
        this.ticketTag = tag;
    }

    public void setTicketType(String type) {
        this.ticketType = type;
    }

    public void setTimeToLive(String ttl) {
        this.timeToLive = ttl;
    }

    public void TransactImpl() throws TransactionStatusException, WireException {

        checkIntegratedAuthCapability(accessToken);

        // Construct a RequestTicket message
        RequestTicket requestTicket = new RequestTicket();

        //Credentials for message if available
        if (accessToken != null) {
            boolean integratedAuthentication = getMPSService().getConnectionConfig().getIntegratedAuthentication();
            boolean requiresSids = queryServiceRequiresSids(accessToken);
            Credentials credentials = AccessTokenConverter.accessTokenToNFuseCredentials(accessToken, integratedAuthentication, requiresSids);
            requestTicket.Credentials = credentials;
        }

        // Rejects the request unless credentials exist and carry either a Password or a
        // LinkAuthenticated value. A null token leaves Credentials null and so also fails here.
        if (requestTicket.Credentials != null) {
            if (requestTicket.Credentials.Password != null || requestTicket.Credentials.LinkAuthenticated != null) {
                // ok
            } else {
                throw new InternalException("InternalError");
            }
        } else {
            throw new InternalException("InternalError");
        }

        TicketType ticketTypeElement = new TicketType();
        ticketTypeElement.TicketType = ticketType;
        requestTicket.TicketType = ticketTypeElement;

        // The tag is checked only after credentials are built, so a missing tag is reported after
        // any capability discovery has run.
        if (ticketTag == null || ticketTag.length() <= 0) {
            throw new InternalException("NoTicketTag");
        }

        requestTicket.TicketTag = ticketTag;
        // Time to live and launch reference are copied even when null.
        requestTicket.TimetoLive = timeToLive;
        requestTicket.LaunchRef = launchReference;

        // session context for message if available
        requestTicket.SessionContext = buildSessionContext(conditions, farmName, farmId, ageSessionId);

        // Send the message
        XmlMessage[] messages = sendAndReceiveXmlMessage(requestTicket, accessToken);

        XmlMessage message = messages[0];
        if (message instanceof ResponseTicket) {
            ResponseTicket responseTicket = (ResponseTicket) message;

            if (responseTicket.ErrorId != null
                    || responseTicket.MPSError != null) {
                handleResponseError(responseTicket.ErrorId, responseTicket.MPSError);
            }

            // accessToken cannot be null here, because the credentials check above fails without a
            // token.
            AccountIdentity accountIdentity = accessToken.getAccountIdentity();

            // A token without an account identity gets a placeholder identity built from "Client",
            // "Anonymous" and null.
            if (accountIdentity == null) {
                accountIdentity = new AccountIdentity("Client",
                        "Anonymous",
                        null);
            }
            ticket = new MPSAuthTicket(responseTicket.Ticket, accountIdentity);

        } else if (message instanceof ResponseError) {
            ResponseError responseError = (ResponseError) message;
            handleResponseError(responseError.ErrorId, responseError.MPSError);
        } else {
            throw new WireException("BadCharlotteSyntax");
        }
    }

    public MPSAuthTicket getTicket() {
        return ticket;
    }
}
