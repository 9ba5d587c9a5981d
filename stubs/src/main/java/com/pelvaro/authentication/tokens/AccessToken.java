/*
 * A small stand-in for the outside authentication library, written for this project from its
 * callers.
 */
package com.pelvaro.authentication.tokens;

import com.pelvaro.authentication.AccountIdentity;

/**
 * Base of every token kind. getAccountIdentity is null for a token that names no account
 * (guest, all users).
 */
public abstract class AccessToken {

    public abstract AccountIdentity getAccountIdentity();

    /** The user's name as shown in messages. */
    public abstract String getUserIdentity();
}
