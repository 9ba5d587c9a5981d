package com.pelvaro.wing;

/**
 * Something that can change a password; handed on in PasswordExpiredException.
 */
public interface PasswordChanger {
}
