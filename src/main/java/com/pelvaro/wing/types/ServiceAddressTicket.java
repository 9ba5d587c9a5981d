package com.pelvaro.wing.types;

/**
 * The ticket an STA issued, as ";version;authority;ticket".
 */
public class ServiceAddressTicket {

    private final String ticket;

    public ServiceAddressTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getTicket() {
        return ticket;
    }

    public String toString() {
        return ticket;
    }
}
