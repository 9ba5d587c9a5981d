/*
 * A small stand-in for the outside authentication library, written for this project from its
 * callers (AccessTokenConverter, STAClientImpl, TicketTransaction, LaunchReferenceTransaction).
 */
package com.pelvaro.authentication;

/**
 * Who a token belongs to: an account name, the authority (domain or tree) that holds it, and the
 * authority's type ("NT", "NDS", or null when not known).
 */
public class AccountIdentity {
    private String account;
    private String authority;
    private String authorityType;

    public AccountIdentity(String account, String authority, String authorityType) {
        this.account = account;
        this.authority = authority;
        this.authorityType = authorityType;
    }

    public String getAccount() {
        return account;
    }

    /** The account, or dflt when there is none. */
    public String getAccount(String dflt) {
        return account != null ? account : dflt;
    }

    public String getAuthority() {
        return authority;
    }

    /** The authority, or dflt when there is none. */
    public String getAuthority(String dflt) {
        return authority != null ? authority : dflt;
    }

    public String getAuthorityType() {
        return authorityType;
    }
}
