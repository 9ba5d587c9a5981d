package com.pelvaro.wing;

import com.pelvaro.wing.util.LocalizableString;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes diagnostic messages through java.util.logging, logger "com.pelvaro.wing".
 * ERROR is logged at SEVERE and INFORMATION at INFO; the message text is the resolved
 * LocalizableString.
 */
public class DiagnosticLogger {

    public static final String LOGGER_NAME = "com.pelvaro.wing";

    private final Logger logger = Logger.getLogger(LOGGER_NAME);

    public void log(MessageType type, LocalizableString message) {
        log(type, message, null);
    }

    public void log(MessageType type, LocalizableString message, Throwable t) {
        Level level = (type == MessageType.ERROR) ? Level.SEVERE : Level.INFO;
        if (logger.isLoggable(level)) {
            String text = (message == null) ? "" : message.toString();
            if (t == null) {
                logger.log(level, text);
            } else {
                logger.log(level, text, t);
            }
        }
    }
}
