package com.pelvaro.wing.core.xmlclient.transactions.admin;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.AccessTokenConverter;
import com.pelvaro.wing.util.CitrixCodec;
import com.pelvaro.wing.util.Strings;
import com.pelvaro.xml.AdminProtocol.Hash;
import com.pelvaro.xml.AdminProtocol.RequestChangePassword;
import com.pelvaro.xml.AdminProtocol.ResponseChangePassword;
import com.pelvaro.xml.AdminProtocol.ResponseError;
import com.pelvaro.xml.rt.XmlMessage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Handles changing password.
 */
public class ChangePasswordTransaction extends AdminProtocolTransaction {

    /**
     * This is the algorithm name sent to the server in Hash.type, and the one the digest below is
     * created with.
     */
    private static final String HASH_TYPE = "SHA-1";
    /**
     * These are the error ids the server may put in ResponseChangePassword.ErrorId. Each maps to
     * its own TransactionStatusException key, and any id not listed here is treated as a syntax
     * error.
     */
    private static final String ADMIN_ERR_OLD_PASSWORD_INVALID = "old-password-invalid";
    private static final String ADMIN_ERR_NEW_PASSWORD_INVALID = "new-password-invalid";
    private static final String	ADMIN_ERR_OPERATION_FAILED = "operation-failed";
	private static final String ADMIN_ERR_FAILED_CONSISTENCY_CHECK = "failed-consistency-check";

    private AccessToken accessToken;
    private String oldPassword;
    private String newPassword;

    /**
     * Create a <code>ChangePasswordTransaction</code> with an
     * <code>IOConfig</code>.
     *
     * @param	ioConfiguration
     *			Configuration information for operation over various transports.
     * @param	accessToken
     *			An opaque object which contains authentication information.
     * @param	oldPassword
     *			Password to change from.
     * @param	newPassword
     *			Password to change to.
     * @param	connectionInfo
     *			information on the mps connection 
     * @throws	WireException
     *			If there is a problem connecting to the server.
     */
    public ChangePasswordTransaction(IOConfig ioConfiguration,
				     AccessToken accessToken,
				     String oldPassword,
				     String newPassword,
				     MPSConnectionConfig connectionInfo) throws WireException
    {
        super(ioConfiguration, connectionInfo);
	this.accessToken = accessToken;
	this.oldPassword = oldPassword;
	this.newPassword = newPassword;
    }

    /**
     * Create a <code>ChangePasswordTransaction</code> with an
     * <code>IOConfig</code>.
     *
     * @param	ioConfiguration
     *			Configuration information for operation over various transports.
     * @param	accessToken
     *			An opaque object which contains authentication information.
     * @param	oldPassword
     *			Password to change from.
     * @param	newPassword
     *			Password to change to.
     * @param	server
     *			Name (or IP address) of the server.
     * @param	port
     *			Port number the Charlotte server is listening on.
     * @throws	WireException
     *			If there is a problem connecting to the server.
     */
    public ChangePasswordTransaction(IOConfig ioConfiguration,
				     AccessToken accessToken,
				     String oldPassword,
				     String newPassword,
				     String transport,
				     String server,
				     int port,
				     String sslRelayHost,
				     int sslRelayPort) throws WireException
    {
        super(ioConfiguration, transport, server, port, sslRelayHost, sslRelayPort);
	this.accessToken = accessToken;
	this.oldPassword = oldPassword;
	this.newPassword = newPassword;
    }

    /**
     * Execute the transaction. Communicates with the server.
     *
     * @throws	TransactionStatusException
     *			If the server does not allow the password to be changed.
     * @throws	WireException
     *			If there is a problem communicating with the server.
     */
    public void TransactImpl()
        throws TransactionStatusException, WireException
    {
        RequestChangePassword reqChangePwd = new RequestChangePassword();

	// The hash below reads UserName, Domain and OldPassword from the request, so the token must
	// fill them first. A false result stops the transaction before anything is sent.
	if (!AccessTokenConverter.fillChangePasswordReq(accessToken, reqChangePwd)) {
            throw new InternalException("CredentialsNeeded");
	}

        // This must be set before hashing, because the digest reads NewPassword back from the
        // request.
        reqChangePwd.NewPassword = newPassword;

        // create hashed pwd here
        reqChangePwd.Hash = new Hash();
        reqChangePwd.Hash.type = HASH_TYPE;

        MessageDigest messageDigest = null;

        try {
            // The platform is required to provide SHA-1, so this catch is not expected to run in
            // practice.
            messageDigest = MessageDigest.getInstance(HASH_TYPE);

        } catch (NoSuchAlgorithmException ex) {
            if (Trace.enabled("Network")) {
                Trace.trace(this, "TransactImpl: exception=", ex);
            }
            throw new InternalException("InternalError");
        }

        // The hash is SHA-1 over the UTF-16LE bytes of user name, domain, old password and new
        // password. They are fed in that order with no separators. The server must hash the same
        // fields in the same order, so reordering these updates breaks the check. For example,
        // "ab" contributes the bytes 61 00 62 00.
        byte[] uNameBytes = Strings.toUTF16LEBytes(reqChangePwd.UserName);
        messageDigest.update(uNameBytes);
        byte[] domainBytes = Strings.toUTF16LEBytes(reqChangePwd.Domain.Domain);
        messageDigest.update(domainBytes);
        byte[] oldPwdBytes = Strings.toUTF16LEBytes(reqChangePwd.OldPassword);
        messageDigest.update(oldPwdBytes);
        byte[] newPwdBytes = Strings.toUTF16LEBytes(reqChangePwd.NewPassword);
        messageDigest.update(newPwdBytes);
        byte[] mdbytes = messageDigest.digest();
        // The Base64 text of the digest is copied character by character into a String for the
        // Hash element.
        char[] cArray = CitrixCodec.b64Encode(mdbytes);
        StringBuffer b64Hash = new StringBuffer();
        for (int i = 0; i < cArray.length; i++) {
            b64Hash.append(cArray[i]);
        }

        reqChangePwd.Hash.Hash = b64Hash.toString();

        // The loop stops at the first null entry, so the returned array must hold a null after the
        // last response.
        XmlMessage[] responses = sendAndReceiveXmlMessage(reqChangePwd);
        for (int i = 0; responses[i] != null; ++i) {
            XmlMessage response = responses[i];
            if (response instanceof ResponseChangePassword) {
                ResponseChangePassword changePasswordResp = (ResponseChangePassword)response;
                // A ResponseChangePassword without an ErrorId means success, and the loop simply
                // moves on to the next response.
                if (changePasswordResp.ErrorId != null) {
                    if (Trace.enabled("Network")) {
                        Trace.trace(this, "  - ResponseChangePassword error " + changePasswordResp.ErrorId + "received");
                    }
                    if (changePasswordResp.ErrorId.equals(ADMIN_ERR_OLD_PASSWORD_INVALID)) {
                        throw new TransactionStatusException("ChangePasswordOldInvalid");
		    } else if (changePasswordResp.ErrorId.equals(ADMIN_ERR_NEW_PASSWORD_INVALID)) {
                        throw new TransactionStatusException("ChangePasswordNewInvalid");
		    } else if (changePasswordResp.ErrorId.equals(ADMIN_ERR_OPERATION_FAILED)) {
                        throw new TransactionStatusException("ChangePasswordFailed");
		    } else if (changePasswordResp.ErrorId.equals(ADMIN_ERR_FAILED_CONSISTENCY_CHECK)) {
			throw new TransactionStatusException("ChangePasswordConsistencyCheck");
		    } else {
			throw new WireException("BadCharlotteSyntax");
		    }
                }
            } else if (response instanceof ResponseError) {
                if (Trace.enabled("Network")) {
                    Trace.trace(this, "  - ResponseError received");
                }
                // A generic protocol error is passed to the shared handler together with the
                // server's error id.
                handleResponseError(((ResponseError)response).ErrorId.ErrorId, null);
            } else {
                if (Trace.enabled("Network")) {
                    Trace.trace(this, "  - unexpected response received");
                }
                // Any other message type aborts the whole transaction, even if an earlier response
                // reported success.
                throw new WireException("BadCharlotteSyntax");
            }
        }
    }
}
