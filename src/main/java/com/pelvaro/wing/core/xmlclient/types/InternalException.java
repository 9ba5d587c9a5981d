package com.pelvaro.wing.core.xmlclient.types;

import java.util.Vector;

/**
 * Unchecked error holding an id and up to two arguments, kept in a Vector.
 */
public class InternalException extends RuntimeException {
    private String errorId;
    private Vector errorArgs;

    // Any internal error
    public static final String ErrorId_InternalError = "InternalError";

    // Internal Error: Cannot get credentials since IKeyStore is missing or invalid
    public static final String ErrorId_InvalidKeystore = "InvalidKeystore";

    // GetCredentials/LogOff without credentials: We don't have credentials yet!
    public static final String ErrorId_CredentialsNeeded = "CredentialsNeeded";

    // ticket request, but no <ticket> in the packet
    public static final String ErrorId_NoTicketTag = "NoTicketTag";

    /**
     * With no arguments, errorArgs stays null, so getErrorArguments returns null rather than an
     * empty Vector.
     */
    public InternalException(String errorId) {
        super(errorId);
        this.errorId = errorId;
    }

    public InternalException(String errorId, Object errorArg0) {
        // The message is the id followed by its arguments in parentheses, e.g. "InternalError(x)".
        super(errorId + "(" + errorArg0 + ")");
        errorArgs = new Vector();
        errorArgs.addElement(errorArg0);
        this.errorId = errorId;
    }

    public InternalException(String errorId, Object errorArg0, Object errorArg1) {
        super(errorId + "(" + errorArg0 + "," + errorArg1 + ")");
        errorArgs = new Vector();
        errorArgs.addElement(errorArg0);
        errorArgs.addElement(errorArg1);
        this.errorId = errorId;
    }

    public Vector getErrorArguments() {
        return errorArgs;
    }

    public boolean isEqual(String errorId) {
        return this.errorId.equals(errorId);
    }

    public String getErrorId() {
        return errorId;
    }
}
