/*
 * Turns an error identifier returned by the server, plus an optional argument, into a thrown
 * client exception. handleError compares the identifier, ignoring case, against the ErrorId
 * constants and picks a message key. Five identifiers, a null one and any unknown one become a
 * WireException; the rest go through createTransactionStatusException, which shapes a
 * TransactionStatusException according to the argument's type. A malformed argument becomes a
 * syntax WireException instead. handleError tags the result with the request class and always ends
 * by throwing; it never returns normally.
 */
package com.pelvaro.wing.core.xmlclient.transactions;

import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.types.XmlClientException;
import com.pelvaro.xml.NFuseProtocol.MPSError;

import java.util.Map;

/**
 * Holds no state and offers only the static mapping.
 */
public class ErrorResponsePacket
{

  /**
   * Creates a TransactionStatusException. If the arg is null, an MPSError, an array of
   * Objects, or a Map for "RetryRequired", construct the TransactionStatusException
   * appropriately; otherwise, create a TransactionStatusException carrying the arg.
   *
   *@param errorId The fully scoped message key.
   *@param arg    The translation parameter args for the message.
   *@return The encapsulating exception.
   *@throws IllegalArgumentException if the args are malformed.
   */
  private static TransactionStatusException createTransactionStatusException(String errorId, Object arg) throws IllegalArgumentException
  {
    TransactionStatusException tse = null;

    // A null key is rejected as a malformed argument, which handleError reports as a syntax error
    // rather than a status error.
    if(errorId == null)
    {
      throw new IllegalArgumentException();
    }

    if(arg == null)
    {
      tse = new TransactionStatusException(errorId);
    }
    else if(arg instanceof MPSError)
    {
      MPSError mpsError = (MPSError)arg;
      String mpsErrorVal  = mpsError.MPSError;
      String mpsErrorType = mpsError.type;

      // Both the value and the type must be non-null and non-empty; an MPSError with type IMA but
      // an empty value throws here and ends up as the syntax WireException. The type is not
      // checked against the known type constants.
      if(mpsErrorVal == null || mpsErrorVal.length() <= 0 || mpsErrorType == null || mpsErrorType.length() <= 0)
      {
        throw new IllegalArgumentException();
      }
      else
      {
        if(Trace.enabled("Network"))
          Trace.trace(ErrorResponsePacket.class,
            "mpsErrorVal = " + mpsErrorVal + ", mpsErrorType = " + mpsErrorType);

        tse = new TransactionStatusException(errorId,
                                             mpsErrorVal,
                                             mpsErrorType);
      }
    }
    else if(arg instanceof Object[])
    {
      // An Object array supplies several message parameters in order, whereas the last branch
      // wraps the whole argument as a single parameter.
      tse = new TransactionStatusException(errorId, (Object[])arg);
    }
    //
    // Only "RetryRequired" carries a set of properties with its message.
    //
    else if(arg instanceof Map && errorId.equalsIgnoreCase("RetryRequired"))
    {
      // A Map is honoured only for the retry key; with any other key it falls through to the last
      // branch as one parameter. The key here is fixed to RetryRequired whatever the case of
      // errorId, so retryrequired still yields RetryRequired.
      tse = new TransactionStatusException("RetryRequired");
      // The exception is built with no parameters, and the map is then handed to addProperties.
      tse.addProperties((Map)arg);
    }
    else
    {
      if(Trace.enabled("Network"))
        Trace.trace(ErrorResponsePacket.class, "arg = " + arg);

      // Any other object, such as a String or a Map sent with a non-retry key, becomes the single
      // message parameter.
      tse = new TransactionStatusException(errorId, arg);
    }

    return tse;
  }

  public static void handleError(String errorId, Object arg, String requestClass)
                          throws TransactionStatusException, WireException
  {
    if(Trace.enabled("Network"))
      Trace.trace(ErrorResponsePacket.class, "errorId = " + errorId, ", requestClass = " + requestClass);

    XmlClientException xcException = null;

    try
    {
      // The null test comes first so that equalsIgnoreCase is never called on null; a null
      // identifier yields the generic other error with a null parameter. Branches are tried in
      // order and match ignoring case, so No-Server selects the no-server branch. No-server,
      // version-mismatch, bad-request, parser-error and service-unavailable build a WireException
      // and ignore arg; every other known identifier passes arg on. An identifier with no branch
      // becomes the parameter of the generic other error.
      if(errorId == null)
        xcException = new WireException("CharlotteErrorOther", errorId);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_failed_credentials))
        xcException = createTransactionStatusException("CharlotteErrorBadCredentials", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_no_server))
        xcException = new WireException("CharlotteErrorNoServerAvailable");
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_unspecified))
        xcException = createTransactionStatusException("CharlotteErrorUnspecified", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_invalid_logon_hours))
        xcException = createTransactionStatusException("CharlotteErrorInvalidLogonHours", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_account_disabled))
        xcException = createTransactionStatusException("CharlotteErrorAccountDisabled", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_account_locked_out))
        xcException = createTransactionStatusException("CharlotteErrorAccountLockedOut", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_version_mismatch))
        xcException = new WireException("CharlotteErrorVersionMismatch");
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_bad_request))
        xcException = new WireException("CharlotteErrorBadRequest");
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_no_alt_address))
        xcException = createTransactionStatusException("CharlotteErrorNoAlternateAddress", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_parser_error))
        xcException = new WireException("CharlotteErrorParserError");
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_must_change_credentials))
        xcException = createTransactionStatusException("CharlotteErrorCredentialsMustChange", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_expired_credentials))
        xcException = createTransactionStatusException("CharlotteErrorCredentialsExpired", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_host_unreachable))
        xcException = createTransactionStatusException("CharlotteAppHostUnreachable", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_not_trusted))
        xcException = createTransactionStatusException("WorkspaceControlNotTrusted", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_not_licensed))
        xcException = createTransactionStatusException("WorkspaceControlNotLicensed", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_disallowed))
        xcException = createTransactionStatusException("Disallowed", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_mfserver_overloaded))
        xcException = createTransactionStatusException("CharlotteMFServerOverloaded", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_ticketing_disabled))
        xcException = createTransactionStatusException("TicketingDisabled", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_service_unavailable))
        xcException = new WireException("CharlotteErrorServiceUnavailable");
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_retry_required))
        xcException = createTransactionStatusException("RetryRequired", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_active_session_limit_reached))
        xcException = createTransactionStatusException("ActiveSessionLimitReached", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_unsupported_address_type))
        xcException = createTransactionStatusException("UnsupportedAddressType", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_no_available_workstation))
        xcException = createTransactionStatusException("NoAvailableWorkstation", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_connection_refused))
        xcException = createTransactionStatusException("ConnectionRefused", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_sid_enumeration_denied))
        xcException = createTransactionStatusException("SidEnumerationDenied", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_sid_enumeration_failed))
        xcException = createTransactionStatusException("SidEnumerationFailed", arg);
      else if(errorId.equalsIgnoreCase(NFuseDtd.ErrorId_workstation_in_maintenance))
        xcException = createTransactionStatusException("WorkstationInMaintenance", arg);
      else
        xcException = new WireException("CharlotteErrorOther", errorId);
    }
    catch(IllegalArgumentException e)
    {
      // Comes from createTransactionStatusException for a null key or a malformed MPSError; the
      // original key and argument are dropped.
      xcException = new WireException("BadCharlotteSyntax");
    }

    // Every path reaches this point with a non-null exception, so the request class is always
    // attached before the throw.
    xcException.setRequestClass(requestClass);

    // Thrown with its concrete type so callers can catch the two kinds apart; the cast below holds
    // because every result that is not a WireException was built by
    // createTransactionStatusException.
    if(xcException instanceof WireException) throw (WireException)xcException;
    throw (TransactionStatusException)xcException;
  }
}
