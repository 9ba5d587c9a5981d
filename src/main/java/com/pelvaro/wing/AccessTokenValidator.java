package com.pelvaro.wing;

/**
 * Something that validates access tokens; handed on in access token exceptions.
 */
public interface AccessTokenValidator {
}
