/*
 * Adds the validation result that says why the token was rejected to the token, domain URL and
 * validator that the base exception holds.
 */
package com.pelvaro.wing;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.types.AccessTokenValidationResult;

/**
 * The access token was rejected; the result says why.
 */
public class AccessTokenInvalidException extends AccessTokenException {

    private final AccessTokenValidationResult result;

    /**
     * code is stored as the result that getResult returns; it is not checked and may be null.
     */
    public AccessTokenInvalidException(String debugInfo, AccessToken token, String domainUrl,
            AccessTokenValidator validator, AccessTokenValidationResult code) {
        super(debugInfo, token, domainUrl, validator);
        this.result = code;
    }

    public AccessTokenValidationResult getResult() {
        return result;
    }
}
