/*
 * A small stand-in for the outside authentication library, written for this project from its
 * callers.
 */
package com.pelvaro.authentication.tokens;

import com.pelvaro.authentication.AccountIdentity;

/**
 * Stands for every user at once; requests made with it carry no credentials.
 */
public class AllUserToken extends AccessToken {

    public AllUserToken() {
    }

    public AccountIdentity getAccountIdentity() {
        return null;
    }

    public String getUserIdentity() {
        return null;
    }
}
