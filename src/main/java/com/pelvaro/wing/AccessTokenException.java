/*
 * Keeps the rejected access token, the domain URL and the validator next to the message; the
 * subclasses add why the token was rejected or how to change the password.
 */
package com.pelvaro.wing;

import com.pelvaro.authentication.tokens.AccessToken;

/**
 * Base of the exceptions saying an access token was not accepted.
 */
public class AccessTokenException extends Exception {

    private final AccessToken token;
    private final String domainUrl;
    private final AccessTokenValidator validator;

    /**
     * debugInfo becomes the exception message; no argument is checked, so every getter may return
     * null.
     */
    public AccessTokenException(String debugInfo, AccessToken token, String domainUrl,
            AccessTokenValidator validator) {
        super(debugInfo);
        this.token = token;
        this.domainUrl = domainUrl;
        this.validator = validator;
    }

    public AccessToken getAccessToken() {
        return token;
    }

    public String getDomainUrl() {
        return domainUrl;
    }

    public AccessTokenValidator getValidator() {
        return validator;
    }
}
