/*
 * A small stand-in for the outside authentication library, written for this project from its
 * callers.
 */
package com.pelvaro.authentication.tokens;

import com.pelvaro.authentication.AccountIdentity;

/**
 * A user name in a Windows (NT) domain, with its password.
 */
public class UserDomainPasswordCredentials extends PasswordBasedToken {
    private String user;
    private String domain;

    public UserDomainPasswordCredentials(String user, String domain, String password) {
        super(password);
        this.user = user;
        this.domain = domain;
    }

    public String getUser() {
        return user;
    }

    public String getDomain() {
        return domain;
    }

    public AccountIdentity getAccountIdentity() {
        return new AccountIdentity(user, domain, "NT");
    }

    /** "domain\\user", or just the user when there is no domain. */
    public String getUserIdentity() {
        if (domain == null || domain.length() == 0)
            return user;
        return domain + "\\" + user;
    }
}
