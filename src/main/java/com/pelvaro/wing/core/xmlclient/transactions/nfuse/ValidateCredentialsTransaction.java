package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.AccessTokenConverter;
import com.pelvaro.xml.NFuseProtocol.RequestValidateCredentials;
import com.pelvaro.xml.NFuseProtocol.ResponseError;
import com.pelvaro.xml.NFuseProtocol.ResponseValidateCredentials;
import com.pelvaro.xml.rt.XmlMessage;

/**
 * Class that implements ValidateCredentials Transaction
 *
 * Takes an access token of any type and constructs a credentials block from it
 */
public class ValidateCredentialsTransaction extends NFuseProtocolTransaction {

    /**
     * Both results keep these defaults (false and -1) until a ResponseValidateCredentials has been
     * read.
     */
    private boolean showPasswordExpiryWarning = false;
    private int daysUntilPasswordExpiry = -1;
    private AccessToken accessToken = null;

    /**
     * Constructor
     */
    public ValidateCredentialsTransaction(IOConfig ioConfig, AccessToken accessToken, MPSService mpsService) throws WireException {
        super(ioConfig, mpsService);

        this.accessToken = accessToken;
    }

    /**
     * Transact method for the current transaction
     */
    public void TransactImpl() throws TransactionStatusException, WireException {
        // Construct a RequestValidateCredentials message
        RequestValidateCredentials requestCredentials = new RequestValidateCredentials();

        // A null token fails as an internal error without sending anything.
        if (accessToken != null) {
            // This uses the one-argument converter, so no SID lookup is made. Unlike the other
            // transactions, the integrated authentication capability is not checked here.
            requestCredentials.Credentials = AccessTokenConverter.accessTokenToNFuseCredentials(accessToken);

            // Send the message
            XmlMessage[] messages = sendAndReceiveXmlMessage(requestCredentials);

            // Only the first returned message is examined.
            XmlMessage message = messages[0];
            if (message instanceof ResponseValidateCredentials) {
                ResponseValidateCredentials responseCredentials = (ResponseValidateCredentials) message;

                if (responseCredentials.ErrorId != null
                        || responseCredentials.MPSError != null) {
                    handleResponseError(responseCredentials.ErrorId, responseCredentials.MPSError);
                }

                this.showPasswordExpiryWarning = responseCredentials.ShowPasswordExpiryWarning;
                this.daysUntilPasswordExpiry = responseCredentials.DaysUntilPasswordExpiry;

            } else if (message instanceof ResponseError) {
                ResponseError responseError = (ResponseError) message;
                handleResponseError(responseError.ErrorId, responseError.MPSError);
            } else {
                throw new WireException("BadCharlotteSyntax");
            }
        } else {
            throw new InternalException("InternalError");
        }
    }

    /**
     * Returns the results supplied to the transaction specified by the
     * showPasswordExpiryWarning flag in the response
     */
    public boolean getShowPasswordExpiryWarning() {
        return showPasswordExpiryWarning;
    }

    /**
     * Returns the results supplied to the transaction specified by the
     * daysUntilPasswordExpiry flag in the response
     */
    public int getDaysUntilPasswordExpiry() {
        // -1 means no value has been read from a response yet.
        return daysUntilPasswordExpiry;
    }
}
