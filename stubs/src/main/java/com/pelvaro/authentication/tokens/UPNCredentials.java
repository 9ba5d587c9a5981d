/*
 * A small stand-in for the outside authentication library, written for this project from its
 * callers.
 */
package com.pelvaro.authentication.tokens;

import com.pelvaro.authentication.AccountIdentity;

/**
 * A user principal name ("user@domain") with its password. As in the credentials
 * AccessTokenConverter builds, the whole name is the account and no separate domain is given.
 */
public class UPNCredentials extends PasswordBasedToken {
    private String upn;

    public UPNCredentials(String upn, String password) {
        super(password);
        this.upn = upn;
    }

    public String getUPN() {
        return upn;
    }

    public AccountIdentity getAccountIdentity() {
        return new AccountIdentity(upn, null, "NT");
    }

    public String getUserIdentity() {
        return upn;
    }
}
