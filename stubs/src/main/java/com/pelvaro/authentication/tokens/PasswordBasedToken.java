/*
 * A small stand-in for the outside authentication library, written for this project from its
 * callers.
 */
package com.pelvaro.authentication.tokens;

/**
 * Base of the tokens that carry a password (NDS, UPN and user/domain credentials).
 */
public abstract class PasswordBasedToken extends AccessToken {
    private String password;

    protected PasswordBasedToken(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
