/*
 * A small stand-in for the outside authentication library, written for this project from its
 * callers.
 */
package com.pelvaro.authentication.tokens;

import com.pelvaro.authentication.AccountIdentity;

/**
 * The anonymous user. It names no account.
 */
public class GuestToken extends AccessToken {

    public GuestToken() {
    }

    public AccountIdentity getAccountIdentity() {
        return null;
    }

    public String getUserIdentity() {
        return "Anonymous";
    }
}
