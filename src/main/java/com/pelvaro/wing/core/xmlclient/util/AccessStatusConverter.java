/*
 * Translates a failed transaction's status into an access-token validation result, and from that
 * into the matching exception. convertToException relies on convertToCode, so a status name
 * missing from the mapping produces no exception at all. Both methods are static and keep no
 * state.
 */
package com.pelvaro.wing.core.xmlclient.util;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.AccessTokenException;
import com.pelvaro.wing.AccessTokenInvalidException;
import com.pelvaro.wing.AccessTokenValidator;
import com.pelvaro.wing.PasswordChanger;
import com.pelvaro.wing.PasswordExpiredException;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.types.AccessTokenValidationResult;

public class AccessStatusConverter
{
	private AccessStatusConverter()
	{
		// empty - no cons
	}
	
	/**
	 * Checks six known status names in turn. Any other status leaves the result null, which
	 * callers must treat as unmapped rather than as success.
	 */
	public final static AccessTokenValidationResult convertToCode(TransactionStatusException codeException)
	{
		AccessTokenValidationResult result = null;
		
		if (codeException.isEqual("CharlotteErrorAccountDisabled"))
			result = AccessTokenValidationResult.FAILED_ACCOUNT_DISABLED;
		else if (codeException.isEqual("CharlotteErrorAccountLockedOut"))
			result = AccessTokenValidationResult.FAILED_ACCOUNT_LOCKED_OUT;
		else if (codeException.isEqual("CharlotteErrorCredentialsExpired"))
			result = AccessTokenValidationResult.FAILED_ACCOUNT_EXPIRED;
		else if (codeException.isEqual("CharlotteErrorCredentialsMustChange"))
			result = AccessTokenValidationResult.FAILED_SECRET_EXPIRED;
		else if (codeException.isEqual("CharlotteErrorInvalidLogonHours"))
			result = AccessTokenValidationResult.FAILED_OUTSIDE_LOGIN_HOURS;
		else if (codeException.isEqual("CharlotteErrorBadCredentials"))
			result = AccessTokenValidationResult.FAILED;
		
		return result;
	}	

	public final static AccessTokenException convertToException (TransactionStatusException codeException,
		String debugInfo,
		AccessToken token,
		String domainUrl,
		AccessTokenValidator validator,
		PasswordChanger changer)
	{
		AccessTokenException result = null;
		
		AccessTokenValidationResult code = convertToCode (codeException);
		
		if (code != null)
		{
			// Only the must-change result builds an exception that receives the password changer.
			// Every other mapped code is passed into the invalid-token exception instead.
			if (code == AccessTokenValidationResult.FAILED_SECRET_EXPIRED)
			{
				result = new PasswordExpiredException (debugInfo, token, domainUrl, validator, changer);
			}
			else
			{
				result = new AccessTokenInvalidException (debugInfo, token, domainUrl, validator, code);
			}
		}
		
		return result;
	}	
}
