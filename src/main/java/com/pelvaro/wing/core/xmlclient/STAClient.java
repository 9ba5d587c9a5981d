package com.pelvaro.wing.core.xmlclient;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.config.STAGroup;
import com.pelvaro.wing.types.ServiceAddress;
import com.pelvaro.wing.types.ServiceAddressTicket;

/**
 * The Session Ticket Authority (STA) Client is responsible for obtaining ICA from a STA. This
 * class encapsulates the network protocol to communicate with the STA.
 * 
 */
public interface STAClient {

    /**
     * Get an ICA address and session ticket from a STA.
     * 
     * @param stas The STAs.
     * @param icaAddress The ICA address.
     * @param cgpHostName The CGP host address, may be null.
     * @param cgpPort The CGP port, may be null.
     * @param sslRelayAddress The SSL relay address, may be null.
     * @param accessToken The user's AccessToken.
     * @param xData The application's name.
     * @param isRefreshable A hint that asking for V4 tickets is recommended.
     * @return The ServiceAddressTicket containing the ICA address and session ticket.
     * @throws SourceIOException If operation fails.
     */
    public ServiceAddressTicket getTicket(STAGroup stas, ServiceAddress icaAddress, ServiceAddress cgpHostName, ServiceAddress cgpPort,
            ServiceAddress sslRelayAddress, AccessToken accessToken, String xData, boolean isRefreshable) throws SourceIOException;

    /**
     * Dispose the object.
     */
    public void dispose();

}
