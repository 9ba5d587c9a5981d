/*
 * A small stand-in for the outside authentication library, written for this project from its
 * callers (TicketTransaction).
 */
package com.pelvaro.authentication.tokens;

import com.pelvaro.authentication.AccountIdentity;

/**
 * A logon ticket the XML service issued, and the account it was issued for.
 */
public class MPSAuthTicket {
    private String ticket;
    private AccountIdentity accountIdentity;

    public MPSAuthTicket(String ticket, AccountIdentity accountIdentity) {
        this.ticket = ticket;
        this.accountIdentity = accountIdentity;
    }

    public String getTicket() {
        return ticket;
    }

    public AccountIdentity getAccountIdentity() {
        return accountIdentity;
    }
}
