package com.pelvaro.wing;

import com.pelvaro.authentication.tokens.AccessToken;

/**
 * The password of the access token has expired and must be changed before it can be used.
 */
public class PasswordExpiredException extends AccessTokenException {

    private final PasswordChanger changer;

    public PasswordExpiredException(String debugInfo, AccessToken token, String domainUrl,
            AccessTokenValidator validator, PasswordChanger changer) {
        super(debugInfo, token, domainUrl, validator);
        this.changer = changer;
    }

    public PasswordChanger getPasswordChanger() {
        return changer;
    }
}
