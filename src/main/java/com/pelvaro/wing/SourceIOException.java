package com.pelvaro.wing;

import java.io.IOException;

/**
 * A source (such as a group of STAs) could not be used.
 */
public class SourceIOException extends IOException {

    public SourceIOException(String message) {
        super(message);
    }
}
