package com.pelvaro.wing;

/**
 * Severity of a diagnostic log message.
 */
public enum MessageType {
    ERROR,
    INFORMATION
}
