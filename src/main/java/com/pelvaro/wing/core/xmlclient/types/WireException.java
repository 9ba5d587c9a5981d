/*
 * Models failures on the wire between the client and a server, such as socket, HTTP, XML parsing,
 * SSL and SOCKS errors. Each one is named by an ErrorId constant and carries up to two arguments.
 * Apart from the base id and arguments, it can hold a root-cause id and arguments, which are set
 * after construction and read only when logging a general SSL or SOCKS error. It keeps its own
 * cause field instead of the inherited one, and its stack-trace printers append that cause.
 * logException builds a localized message from the xmlclient bundle and passes it to the adaptor's
 * diagnostic logger.
 */
package com.pelvaro.wing.core.xmlclient.types;

import com.pelvaro.wing.MessageType;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.util.LocalizableString;

import java.io.PrintStream;
import java.io.PrintWriter;

public class WireException extends XmlClientException {

    /**
     * The main message comes from this bundle, while RESBUNDLE_SSL supplies the nested root-cause
     * text for general SSL or SOCKS errors.
     */
    private static final String RESBUNDLE = "xmlclient_strings";
    private static final String RESBUNDLE_SSL = "ssl_strings";
    /**
     * The error id is appended to this prefix to form the bundle key, so ServerReadError becomes
     * WireException.ServerReadError.
     */
    private static final String MSGPREFIX_WIRE_EXCEPTION = "WireException.";

    /**
     * No constructor sets the root-cause id or args; callers fill them in with the setters below,
     * and logException reads them only when isGeneralSSLError is true.
     */
    private String rootErrorId;
    private Object[] rootErrorArgs;
    private Throwable rootCause;

    public static final String ErrorId_ServerCommError = "ServerCommError";
    public static final String ErrorId_ServerReadError = "ServerReadError";
    public static final String ErrorId_ServerWriteError = "ServerWriteError";
    public static final String ErrorId_ConnectionRefused = "ConnectionRefused";
    public static final String ErrorId_UnknownHost = "UnknownHost";
    public static final String ErrorId_BadHTTPSyntax = "BadHTTPSyntax";
    public static final String ErrorId_BadCharlotteSyntax = "BadCharlotteSyntax";
    public static final String ErrorId_UnknownLocalHost = "UnknownLocalHost";

    public static final String ErrorId_PrematurePacketEnd = "PrematurePacketEnd";
    public static final String ErrorId_HttpErrorPacket = "HttpErrorPacket";
    public static final String ErrorId_CharlotteErrorNoServerAvailable = "CharlotteErrorNoServerAvailable";
    public static final String ErrorId_CharlotteErrorOther = "CharlotteErrorOther";
    public static final String ErrorId_CharlotteErrorVersionMismatch = "CharlotteErrorVersionMismatch";
    public static final String ErrorId_CharlotteErrorBadRequest = "CharlotteErrorBadRequest";
    public static final String ErrorId_CharlotteErrorParserError = "CharlotteErrorParserError";
    public static final String ErrorId_CharlotteErrorServiceUnavailable = "CharlotteErrorServiceUnavailable";
    public static final String ErrorId_HttpErrorPacket404 = "HttpErrorPacket404";
    public static final String ErrorId_HttpErrorPacket405 = "HttpErrorPacket405";
    public static final String ErrorId_HttpErrorPacket406 = "HttpErrorPacket406";
    public static final String ErrorId_HttpErrorPacket411 = "HttpErrorPacket411";
    public static final String ErrorId_HttpErrorPacket409 = "HttpErrorPacket409";
    public static final String ErrorId_HttpErrorPacket413 = "HttpErrorPacket413";
    public static final String ErrorId_HttpErrorPacket503 = "HttpErrorPacket503";

    public static final String ErrorId_XmlParserErrorBadXml = "XmlParserErrorBadXml";
    public static final String ErrorId_XmlParserErrorGeneric = "XmlParserErrorGeneric";
    public static final String ErrorId_XmlParserErrorNoDtd = "XmlParserErrorNoDtd";

    public static final String ErrorId_ServerReadErrorSsl = "ServerReadErrorSsl";
    public static final String ErrorId_ConnectionFailedSsl = "ConnectionFailedSsl";
    public static final String ErrorId_NFuseServerLowerVersion = "NFuseServerLowerVersion";
    public static final String ErrorId_UnknownRelayServer = "UnknownRelayServer";

    public static final String ErrorId_SslErrorGeneralError = "SslErrorGeneralError";
    public static final String ErrorId_SocksErrorGeneralError = "SocksErrorGeneralError";

    public static final String ErrorId_CapabilityNotSupported = "CapabilityNotSupported";

    public WireException(String errorId) {
        super(errorId);
    }

    public WireException(String errorId, Object errorArg0) {
        super(errorId, new Object[] {errorArg0});
    }

    public WireException(String errorId, Object errorArg0, Object errorArg1) {
        super(errorId, new Object[] {errorArg0, errorArg1});
    }

    public String getRootCauseId() {
        return rootErrorId;
    }

    public void setRootCauseId(String rootErrorId) {
        this.rootErrorId = rootErrorId;
    }

    public Object[] getRootCauseArgs() {
        return rootErrorArgs;
    }

    public void setRootCauseArgs(Object[] errorArgs) {
        this.rootErrorArgs = errorArgs;
    }

    /**
     * Stores the cause in rootCause rather than the inherited cause slot, and each call just
     * replaces the field, so it can be called more than once; getCause reads the same field.
     */
    public Throwable initCause(Throwable cause) {
        this.rootCause = cause;
        return this;
    }

    public Throwable getCause() {
        return rootCause;
    }

    /**
     * Prints this exception's own trace first, then the stored cause's trace after a "Root cause:
     * " label.
     */
    public void printStackTrace(PrintWriter log) {
        super.printStackTrace(log);
        if (rootCause != null) {
            log.print("Root cause: ");
            rootCause.printStackTrace(log);
        }
    }

    public void printStackTrace(PrintStream log) {
        super.printStackTrace(log);
        if (rootCause != null) {
            log.print("Root cause: ");
            rootCause.printStackTrace(log);
        }
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public boolean isGeneralSSLError() {
        return (getErrorId().equals(ErrorId_SslErrorGeneralError)
                || getErrorId().equals(ErrorId_SocksErrorGeneralError));
    }

    public void logException(Object creatorObj, LocalizableString requestType, StaticEnvironmentAdaptor adaptor) {
        // Arguments sit in fixed positions: 0 is the creator, 1 the request type, 2 and 3 stay
        // empty, 4 holds the SSL root-cause text, and the error arguments start at 5. For example,
        // two error args give a seven-element array with them at 5 and 6. Positions 2 and 3 match
        // the IMA slots that TransactionStatusException fills, so both classes' bundle patterns
        // use one numbering.
        Object[] errorArgs = getErrorArguments();
        // Grows if we are formatting a standard message
        Object[] methodArgs = new Object[5 + errorArgs.length];
        // A creator "Conn" with request class "Launch" gives "Conn [Launch]", while a null creator
        // gives an empty string even when a request class is set.
        methodArgs[0] = creatorObj == null ? "" : creatorObj.toString() + (getRequestClass() == null ? "" : " [" + getRequestClass() + "]");
        methodArgs[1] = requestType == null ? new LocalizableString("") : requestType;
        methodArgs[2] = "";
        methodArgs[3] = "";
        methodArgs[4] = "";
        if (isGeneralSSLError()) {
            // The nested message is looked up in the SSL bundle by the root-cause id and formatted
            // with the root-cause args.
            methodArgs[4] = new LocalizableString(adaptor.getResourceBundleFactory(RESBUNDLE_SSL), this.getRootCauseId(), this.getRootCauseArgs());
        }
        for (int i = 0; i < errorArgs.length; i++) {
            methodArgs[5+i] = errorArgs[i];
        }

        String key = MSGPREFIX_WIRE_EXCEPTION + getErrorId();
        LocalizableString error = new LocalizableString(adaptor.getResourceBundleFactory(RESBUNDLE),
                                                        key,
                                                        methodArgs);
        adaptor.getDiagnosticLogger().log(MessageType.ERROR, error);
    }
}
