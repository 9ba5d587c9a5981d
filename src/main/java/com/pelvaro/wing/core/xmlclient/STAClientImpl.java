/*
 * Obtains a session ticket from one of a group of STAs for a given ICA address and access token.
 * getTicket builds a CtxConnInfo XML document from the user's identity, application name and
 * protocol. It takes STA addresses one at a time from a ServiceSelector cached per STAGroup and
 * hands each to tryTATransaction, which runs a single STATicketTransaction in either V4 (attribute
 * map) or V1 (data plus XData) form. A failed STA is marked failed and the loop moves on, until a
 * ticket comes back or the selector has no STA left. The servicePools map and the v4TicketCapable
 * flag persist across calls on the same instance.
 */
package com.pelvaro.wing.core.xmlclient;

import com.pelvaro.authentication.AccountIdentity;
import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.MessageType;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.config.STAGroup;
import com.pelvaro.wing.core.xmlclient.transactions.sta.STATicketTransaction;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.URL;
import com.pelvaro.wing.types.ServiceAddress;
import com.pelvaro.wing.types.ServiceAddressTicket;
import com.pelvaro.wing.util.LocalizableString;
import com.pelvaro.wing.util.serviceselector.ServicePool;
import com.pelvaro.wing.util.serviceselector.ServiceSelector;
import com.pelvaro.wing.util.serviceselector.ServiceSelectorType;

import java.net.MalformedURLException;
import java.util.HashMap;

/**
 * The Session Ticket Authority (STA) Client is responsible for obtaining ICA from a STA. This
 * class encapsulates the network protocol to communicate with the STA.
 * 
 */
public class STAClientImpl implements STAClient {

    /**
     * These serve both as the ticket type requested and as the value the reply's ticket type must
     * equal; STA_VERSION1 is also the only authority ID type accepted.
     */
    private static final String STA_VERSION1 = "STA-v1";
    private static final String STA_VERSION4 = "STA-v4";
    private static final String PROTOCOL = "ICA";
    private static final String ANONYMOUS = "Anonymous";
    /**
     * Keys of the attribute map sent with V4 ticket requests.
     */
    private static final String VALUENAME_ICA_ADDRESS = "ICAAddress";
    private static final String VALUENAME_CGP_ADDRESS = "CGPAddress";
    private static final String VALUENAME_SSLRELAY_ADDRESS = "SSLRelayAddress";
    private static final String VALUENAME_XDATA = "XData";
    private static final String VALUENAME_REFRESHABLE = "Refreshable";
    private static final String RESBUNDLE = "xmlclient_strings";

    private IOConfig ioconfig;
    private StaticEnvironmentAdaptor envAdaptor;
    /**
     * Starts true and is set false for the rest of this instance's life once an STA rejects a V4
     * request with CharlotteErrorBadRequest; it is ANDed with each caller's V4 hint.
     */
    private boolean v4TicketCapable;

    /**
     * Maps an STAGroup to its ServicePool, so repeated calls with an equal group share one pool
     * and its record of failed STAs; access is guarded by synchronizing on the map.
     */
    private HashMap servicePools;
    /**
     * Passed as a nested argument into several error messages rather than logged alone.
     */
    private LocalizableString STAFailMessage;

    /**
     * Constructor.
     * 
     * @param ioconfig Encapsulates things like socketFactory, timeouts and retries.
     * @param envAdaptor The EnvironmentAdaptor.
     */
    public STAClientImpl(IOConfig ioconfig, StaticEnvironmentAdaptor envAdaptor) {
        this.ioconfig = ioconfig;
        this.envAdaptor = envAdaptor;

        v4TicketCapable = true;

        servicePools = new HashMap(5);

        STAFailMessage = new LocalizableString(envAdaptor.getResourceBundleFactory(RESBUNDLE),
                "STAClientImpl.STAFailed");
    }

    /**
     * Creates the pool on first use of a group, as a load balancer or a failover list according to
     * the group's setting, with its STA URLs and bypass duration. The key stored is a new STAGroup
     * built from the argument, not the argument itself. The selector is fetched while the lock is
     * still held.
     */
    private ServiceSelector getServiceSelector(STAGroup staGroup) {
        ServiceSelector serviceSelector;

        synchronized (servicePools) {
            ServicePool pool = (ServicePool) servicePools.get(staGroup);

            if (pool == null) {
                pool = new ServicePool(staGroup.getUseLoadBalancing() ? ServiceSelectorType.LOAD_BALANCER
                        : ServiceSelectorType.FAILOVER, staGroup.getSTAURLs(), staGroup
                        .getBypassDuration());
                servicePools.put(new STAGroup(staGroup), pool);
            }
            serviceSelector = pool.getServiceSelector();
        }

        return serviceSelector;
    }

    /**
     * Get an ICA address and session ticket from a STA.
     * 
     * @param stas The STAs.
     * @param icaAddress The ICA address.
     * @param cgpAddress The CGP host address, may be null.
     * @param cgpPortAddress The CGP port, may be null.
     * @param sslRelayAddress The SSL relay address, may be null.
     * @param accessToken The user's AccessToken.
     * @param xData The application's name.
     * @param v4TicketOption A hint that asking for V4 tickets is recommended.
     * @return The ServiceAddressTicket containing the ICA address and session ticket.
     * @throws SourceIOException If operation fails.
     */
    public ServiceAddressTicket getTicket(STAGroup stas, ServiceAddress icaAddress, ServiceAddress cgpAddress, ServiceAddress cgpPortAddress,
            ServiceAddress sslRelayAddress, AccessToken accessToken, String xData, boolean v4TicketOption)
            throws SourceIOException {

        // The CGP address, CGP port and SSL relay address may be null; the other arguments may
        // not.
        if (icaAddress == null || accessToken == null || xData == null)
            throw new IllegalArgumentException("STAClient cannot have null arguments for getTicket");
        if (stas == null)
            throw new IllegalStateException("Need to set STAs before getting ticket");
        if (ioconfig == null)
            throw new IllegalStateException("Need to set IOConfig before getting ticket");

        // Stays "Anonymous" for both user and domain when the token carries no account identity.
        String userName = ANONYMOUS;
        String userDomain = ANONYMOUS;

        AccountIdentity accountIdentity = accessToken.getAccountIdentity();

        if (accountIdentity != null) {
            userName = accountIdentity.getAccount("");
            userDomain = accountIdentity.getAuthority("");
        }

        // Built once and reused for every STA tried; it becomes the XData of the ticket request,
        // while the caller's xData ends up as ApplicationName inside it.
        String ctxConnInfoDoc = generateCtxConnInfoDoc(icaAddress, userName, userDomain, xData,
                PROTOCOL);

        ServiceAddressTicket serviceAddressTicket = null;
        ServiceSelector serviceSelector = getServiceSelector(stas);

        // The loop ends only when a ticket is returned or when the selector yields null and the
        // exception below is thrown.
        do {
            String sta = (String) serviceSelector.getService();

            // A null from the selector means no STA is left to try, so the error is logged and the
            // call fails.
            if (sta == null) {
                LocalizableString msg = new LocalizableString(envAdaptor
                        .getResourceBundleFactory(RESBUNDLE), "STAClientImpl.AllSTAsFailed");
                envAdaptor.getDiagnosticLogger().log(MessageType.ERROR, msg);
                throw new SourceIOException("No functioning STAs could be found");
            }

            try {
                // Uses the non-short-circuit AND: caller hint true with v4TicketCapable false
                // gives false, so a V1 request is sent.
                serviceAddressTicket = tryTATransaction(sta, icaAddress, cgpAddress, cgpPortAddress,
                        sslRelayAddress, ctxConnInfoDoc, v4TicketOption & v4TicketCapable);

                // Null means the STA answered with the wrong ticket or authority type, so it is
                // treated like any other failure.
                if (serviceAddressTicket == null) {
                    serviceSelector.markFailed(sta);
                }
            } catch (MalformedURLException e) {
                LocalizableString msg = new LocalizableString(envAdaptor
                        .getResourceBundleFactory(RESBUNDLE), "STAClientImpl.InvalidSTAAddress",
                        new Object[] { sta, STAFailMessage });
                envAdaptor.getDiagnosticLogger().log(MessageType.ERROR, msg);
                serviceSelector.markFailed(sta);
            } catch (WireException w) {
                // A bad-request reply to a V4 request does not mark the STA failed; only the flag
                // is cleared, so the next pass asks the selector again and sends a V1 request. Any
                // other error, or any error to a V1 request, marks the STA failed.
                if (v4TicketOption && v4TicketCapable) {
                    if (w.getErrorId().equals("CharlotteErrorBadRequest")) {
                        /*
                         * The STA does not accept V4 ticket requests; retry with V1 tickets.
                         */
                        LocalizableString msg = new LocalizableString(envAdaptor
                                .getResourceBundleFactory(RESBUNDLE), "STAClientImpl.V4TicketsNotSupported", sta);
                        envAdaptor.getDiagnosticLogger().log(MessageType.INFORMATION, msg);
                        v4TicketCapable = false;
                    } else {
                        w.logException(sta, STAFailMessage, envAdaptor);
                        serviceSelector.markFailed(sta);
                    }
                } else {
                    w.logException(sta, STAFailMessage, envAdaptor);
                    serviceSelector.markFailed(sta);
                }
            } catch (TransactionStatusException t) {
                t.logException(sta, STAFailMessage, envAdaptor);
                serviceSelector.markFailed(sta);
            }

        } while (serviceAddressTicket == null);

        return serviceAddressTicket;
    }

    /**
     * Dispose the object.
     */
    public void dispose() {
        // Disposing also disposes the IOConfig, so any other holder of that IOConfig gets
        // IllegalStateException from its getters. After this, getTicket throws
        // IllegalStateException at its IOConfig check.
        if (ioconfig != null) {
            ioconfig.dispose();
            ioconfig = null;
        }
    }

    /*
     * Requests a ticket from one STA; returns null if the returned ticket or authority type
     * is not the one asked for.
     */
    private ServiceAddressTicket tryTATransaction(String staAddress,
            ServiceAddress icaAddress, ServiceAddress cgpAddress, ServiceAddress cgpPortAddress,
            ServiceAddress sslRelayAddress, String xData, boolean v4TicketOption)
            throws MalformedURLException, WireException, TransactionStatusException {

        // Uses the project's own URL class, whose constructor may throw MalformedURLException;
        // getTicket catches that and marks the STA failed. The path is prefixed with "/" for the
        // transaction.
        URL staURL = new URL(staAddress);
        // The authority ID type expected is V1 whatever ticket type is requested.
        String allowedAuthorityIDType = STA_VERSION1;
        STATicketTransaction taTrans = new STATicketTransaction(ioconfig, staURL.getTransport(),
                staURL.getHost(), staURL.getPort(), "/" + staURL.getPath());
        String ticketType;
        if (v4TicketOption) {
        	ticketType = STA_VERSION4;
        	HashMap attributes = new HashMap();
        	attributes.put(VALUENAME_ICA_ADDRESS, icaAddress.getAddress());
        	// CGP is sent only when both host and port are present, joined with a colon: host "gw"
        	// and port "443" give "gw:443".
        	if(cgpAddress != null && cgpPortAddress != null) {
        		String cgpAddr = cgpAddress.getAddress() + ":" + cgpPortAddress.getAddress();
        		attributes.put(VALUENAME_CGP_ADDRESS, cgpAddr);
        	}
        	if(sslRelayAddress != null) {
        		attributes.put(VALUENAME_SSLRELAY_ADDRESS,	sslRelayAddress.getAddress());
        	}
        	attributes.put(VALUENAME_XDATA, xData);
        	// Refreshable is always sent as "false" and the transaction is also told not to
        	// request refreshable tickets.
        	attributes.put(VALUENAME_REFRESHABLE, "false");
        	taTrans.setValues(attributes);
        	taTrans.setRefreshable(Boolean.FALSE);
        	
        } else {
        	// The V1 form carries only the ICA address and XData; CGP and SSL relay addresses are
        	// not sent.
        	ticketType = STA_VERSION1;
        	taTrans.setData(icaAddress.getAddress());
            taTrans.setXData(xData);
        }

        taTrans.setAllowedTicketType(ticketType);
        taTrans.setAllowedAuthorityIDType(allowedAuthorityIDType);

        // WireException and TransactionStatusException from the exchange propagate to getTicket,
        // which decides between fallback and failure.
        taTrans.Transact();

        // Both the ticket type and the authority type in the reply must equal what was requested,
        // or no ticket is returned.
        if (ticketType.equals(taTrans.getTicketType()) &&
                allowedAuthorityIDType.equals(taTrans.getAuthorityType())) {
            // Joins the parts with leading and separating semicolons: version "2", authority "A1",
            // ticket "T" give ";2;A1;T".
            String completeTicket = ";" + taTrans.getTicketVersion() + ";" +
                    taTrans.getAuthorityID() + ";" + taTrans.getTicket();

            return new ServiceAddressTicket(completeTicket);
        } else {
            // The message carries the STA, the expected and actual ticket types and the expected
            // and actual authority types.
            LocalizableString msg = new LocalizableString(envAdaptor
                    .getResourceBundleFactory(RESBUNDLE), "STAClientImpl.BadTicket", new Object[] {
                    staAddress, STAFailMessage,
                    ticketType, taTrans.getTicketType(),
                    allowedAuthorityIDType, taTrans.getAuthorityType() });
            envAdaptor.getDiagnosticLogger().log(MessageType.ERROR, msg);
        }

        return null;
    }

    /*
     * Builds the CtxConnInfo XML document sent as the ticket's XData.
     */
    private static String generateCtxConnInfoDoc(ServiceAddress icaAddr, String userName,
            String userDomain, String appName, String protocol) {
        String ctxConnInfoDoc;

        // The DOCTYPE is inside an XML comment, so it is not an active declaration.
        ctxConnInfoDoc = "<?xml version=\"1.0\"?>" +
                "<!--DOCTYPE CtxConnInfoProtocol SYSTEM \"CtxConnInfo.dtd\"-->";

        ctxConnInfoDoc += "<CtxConnInfo version=\"1.0\">";

        // Every value is escaped before insertion, so a user name or application name containing
        // markup characters cannot break the document structure.
        ctxConnInfoDoc += "<ServerAddress>" + escape(icaAddr.getAddress()) + "</ServerAddress>";
        ctxConnInfoDoc += "<UserName>" + escape(userName) + "</UserName>";
        ctxConnInfoDoc += "<UserDomain>" + escape(userDomain) + "</UserDomain>";
        ctxConnInfoDoc += "<ApplicationName>" + escape(appName) + "</ApplicationName>";
        ctxConnInfoDoc += "<Protocol>" + escape(protocol) + "</Protocol>";

        ctxConnInfoDoc += "</CtxConnInfo>";

        return ctxConnInfoDoc;
    }

    /*
     * Escapes the XML special characters of a string.
     */
    private static String escape(String string) {
        // Replaces the five XML special characters with entities, so "a<b&c" becomes
        // "a&lt;b&amp;c". An empty string returns empty, and a null argument throws
        // NullPointerException from length().
        StringBuffer sb;
        char ch;

        sb = new StringBuffer();

        // Works one char at a time; anything other than the five special characters, surrogate
        // halves included, is copied unchanged.
        for (int i = 0; i < string.length(); i++) {
            ch = string.charAt(i);

            switch (ch) {
            case '<':
                sb.append('&');
                sb.append('l');
                sb.append('t');
                sb.append(';');
                break;

            case '>':
                sb.append('&');
                sb.append('g');
                sb.append('t');
                sb.append(';');
                break;

            case '&':
                sb.append('&');
                sb.append('a');
                sb.append('m');
                sb.append('p');
                sb.append(';');
                break;

            case '\'':
                sb.append('&');
                sb.append('a');
                sb.append('p');
                sb.append('o');
                sb.append('s');
                sb.append(';');
                break;

            case '"':
                sb.append('&');
                sb.append('q');
                sb.append('u');
                sb.append('o');
                sb.append('t');
                sb.append(';');
                break;

            default:
                sb.append(ch);
                break;
            }
        }

        return sb.toString();
    }

}
