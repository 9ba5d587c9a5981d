package com.pelvaro.wing.core.xmlclient.types;

import com.pelvaro.wing.MessageType;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.util.LocalizableString;

import java.util.HashMap;
import java.util.Map;

/**
 * Transaction status failure. Besides an id and arguments it can carry IMA error codes and a map
 * of extra properties.
 */
public class TransactionStatusException extends XmlClientException {

    private static final String RESBUNDLE = "xmlclient_strings";
    private static final String MSGPREFIX_TRANS_STATUS_EXCEPTION = "TransactionStatusException.";
    /**
     * Single catalog key, used whenever both IMA codes are set, whatever the error id.
     */
    private static final String MSGKEY_IMAERROR = MSGPREFIX_TRANS_STATUS_EXCEPTION + "IMAError";

    // IMA error types
    private String MPSError = null;
    private String MPSErrorType = null;

    // Additional properties of the exception, if required
    private Map properties = new HashMap(5);

    // Some well known properties
    public static final String RETRY_DELAY_HINT = "RetryDelayHint";
    public static final String RETRY_REASON = "RetryReason";
    public static final String RETRY_KEY = "RetryKey";

    // Change password errors

    // Comment: Check both the old and the new password and retry
    public static final String ErrorId_ChangePasswordOldInvalid = "ChangePasswordOldInvalid";

    // Error; The new password does not conform to the password policy in
    // effect. Password does not meet minimum requirements on length,
    // number of unique characters, etc.
    // Comment: Choose a different new password and retry
    public static final String ErrorId_ChangePasswordNewInvalid = "ChangePasswordNewInvalid";

    // Error; The user's password could not be changed due to an infrastructure problem.
    // Comment: See the server logs for more information and/or contact an administrator.
    public static final String ErrorId_ChangePasswordFailed = "ChangePasswordFailed";

    // Check Before Change Error before change password can be sent.
    // Comment: inspect the data being sent by the client against the password and the
    // IList passed on transition from 3 to 4 of the change password script.
    public static final String ErrorId_ChangePasswordConsistencyCheck = "ChangePasswordConsistencyCheck";

    // Charlotte Errors

    // Mapped to change password error Bad Credentials (Your user name or password was entered incorrectly.)
    public static final String ErrorId_CharlotteErrorBadCredentials = "CharlotteErrorBadCredentials";

    // We could not bind your information to an authentication service.
    public static final String ErrorId_CharlotteErrorUnspecified = "CharlotteErrorUnspecified";

    // The user is restricted from logging onto the server during the hours the user tried to log onto the server.
    public static final String ErrorId_CharlotteErrorInvalidLogonHours = "CharlotteErrorInvalidLogonHours";

    // The user account has been disabled.
    public static final String ErrorId_CharlotteErrorAccountDisabled = "CharlotteErrorAccountDisabled";

    // The user's account is locked out, and the user can't log in.
    public static final String ErrorId_CharlotteErrorAccountLockedOut = "CharlotteErrorAccountLockedOut";

    // The service could not create a temporary connection to check the username and password.
    public static final String ErrorId_CharlotteErrorNoAlternateAddress = "CharlotteErrorNoAlternateAddress";

    // The authentication service rejected the credentials because they must be changed before they can be used.
    public static final String ErrorId_CharlotteErrorCredentialsMustChange = "CharlotteErrorCredentialsMustChange";

    // The authentication service rejected the credentials because they have expired.
    public static final String ErrorId_CharlotteErrorCredentialsExpired = "CharlotteErrorCredentialsExpired";

    public static final String ErrorId_CharlotteAppHostUnreachable = "CharlotteAppHostUnreachable";

    // publisher not trusted
    public static final String ErrorId_WorkspaceControlNotTrusted = "WorkspaceControlNotTrusted";

    // resource is not licensed
    public static final String ErrorId_NotLicensed = "WorkspaceControlNotLicensed";

    // ctx mps overloaded
    public static final String ErrorId_CharlotteMFServerOverloaded = "CharlotteMFServerOverloaded";

    // ticketing disabled
    public static final String ErrorId_TicketingDisabled = "TicketingDisabled";

    // launch Disallowed by policy
    public static final String ErrorId_Disallowed = "Disallowed";

    // server not registered with IMA
    public static final String ErrorId_NotRegistered = "NotRegistered";

    // IMA error
    public static final String ErrorId_IMAError = "IMAError";

    // retry required
    public static final String ErrorId_RetryRequired = "RetryRequired";

    // Active session limit reached
    public static final String ErrorId_ActiveSessionLimitReached = "ActiveSessionLimitReached";

    // Unsupported address type
    public static final String ErrorId_UnsupportedAddressType = "UnsupportedAddressType";

    // No available workstation
    public static final String ErrorId_NoAvailableWorkstation = "NoAvailableWorkstation";

    // Connection refused
    public static final String ErrorId_ConnectionRefused = "ConnectionRefused";

    // SID enumeration denied
    public static final String ErrorId_SidEnumerationDenied = "SidEnumerationDenied";

    // SID enumeration failed
    public static final String ErrorId_SidEnumerationFailed = "SidEnumerationFailed";

    // Workstation is in maintenance
    public static final String ErrorId_WorkstationInMaintenance = "WorkstationInMaintenance";

    public TransactionStatusException(String errorId) {
        super(errorId);
    }

    public TransactionStatusException(String errorId, Object errorArg) {
        // Wraps one argument. A null argument still gives a one-element array and the message
        // "id(null)".
        super(errorId, new Object[] {errorArg});
    }

    public TransactionStatusException(String errorId, Object[] errorArgs) {
        super(errorId, errorArgs);
    }

    // Construct an exception when the catalog entry depends on the IMA error codes
    public TransactionStatusException(String errorId, String IMAError, String IMASubError) {
        // Builds its own message and keeps no arguments. E.g. id "IMAError", IMAError "x" and
        // IMASubError "y" give "IMAError(MPSError: y[x])".
        super(errorId, errorId + "(MPSError: " + IMASubError + "[" + IMAError + "])", new Object[0]);
        MPSError = IMAError;
        MPSErrorType = IMASubError;
    }

    public String getMPSError() {
        return MPSError;
    }

    public String getMPSErrorType() {
        return MPSErrorType;
    }

    //
    // Additional error properties
    //

    public Object getProperty(Object key) {
        return properties.get(key);
    }

    public void addProperty(Object key, Object value) {
        properties.put(key, value);
    }

    public void addProperties(Map additional) {
        // Entries in additional override existing ones with the same key.
        properties.putAll(additional);
    }

    /**
     * False for the change-password, bad-credential, account-state, retry and session-limit ids,
     * and logException writes nothing for these. ChangePasswordConsistencyCheck and
     * CharlotteErrorUnspecified stay loggable.
     */
    public boolean isLoggable() {
        String id = getErrorId();
        return !(id.equals(ErrorId_ChangePasswordOldInvalid) ||
                 id.equals(ErrorId_ChangePasswordNewInvalid) ||
                 id.equals(ErrorId_ChangePasswordFailed) ||
                 id.equals(ErrorId_CharlotteErrorBadCredentials) ||
                 id.equals(ErrorId_CharlotteErrorInvalidLogonHours) ||
                 id.equals(ErrorId_CharlotteErrorAccountDisabled) ||
                 id.equals(ErrorId_CharlotteErrorAccountLockedOut) ||
                 id.equals(ErrorId_CharlotteErrorCredentialsMustChange) ||
                 id.equals(ErrorId_CharlotteErrorCredentialsExpired) ||
                 id.equals(ErrorId_RetryRequired) ||
                 id.equals(ErrorId_ActiveSessionLimitReached));
    }

    public void logException(Object creatorObj, LocalizableString requestType, StaticEnvironmentAdaptor adaptor) {
        if (isLoggable()) {
            Object[] errorArgs = getErrorArguments();
            // Grows if we are formatting a standard message
            Object[] methodArgs = new Object[5 + errorArgs.length];
            // Creator text, with the request class appended as " [name]" when one was set. It is
            // empty when there is no creator.
            methodArgs[0] = creatorObj == null ? "" : creatorObj.toString() + (getRequestClass() == null ? "" : " [" + getRequestClass() + "]");
            methodArgs[1] = requestType == null ? new LocalizableString("") : requestType;
            methodArgs[2] = (getMPSErrorType() == null) ? "" : getMPSErrorType();
            methodArgs[3] = (getMPSError() == null) ? "" : getMPSError();
            // Slot 4 is always empty here. WireException uses the same slot for its SSL detail.
            methodArgs[4] = "";
            for (int i = 0; i < errorArgs.length; i++) {
                methodArgs[5+i] = errorArgs[i];
            }

            String key;
            // Both codes must be present to pick the IMA message. Otherwise the key follows the
            // id, e.g. "TransactionStatusException.Disallowed".
            if (getMPSErrorType() != null && getMPSError() != null) {
                key = MSGKEY_IMAERROR;
            } else {
                key = MSGPREFIX_TRANS_STATUS_EXCEPTION + getErrorId();
            }
            LocalizableString error = new LocalizableString(adaptor.getResourceBundleFactory(RESBUNDLE),
                                                            key,
                                                            methodArgs);
            adaptor.getDiagnosticLogger().log(MessageType.ERROR, error);
        }
    }

}
