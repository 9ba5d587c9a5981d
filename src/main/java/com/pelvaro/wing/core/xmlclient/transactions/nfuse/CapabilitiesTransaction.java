package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.xml.NFuseProtocol.CapabilityId;
import com.pelvaro.xml.NFuseProtocol.RequestCapabilities;
import com.pelvaro.xml.NFuseProtocol.ResponseCapabilities;
import com.pelvaro.xml.NFuseProtocol.ResponseError;
import com.pelvaro.xml.rt.XmlMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that implements the capabilities negotiation.
 * 
 */
public class CapabilitiesTransaction extends NFuseProtocolTransaction {
  /**
   * The list of capabilities reported by the server.
   */
  private List capabilityList = null;

  private AccessToken accessToken = null;

  /**
   * Creates a new CapabilitiesTransaction object.
   * 
   * @param ioconfig
   *          An IOConfig object for use with this transaction.
   * @param source
   *          The source of this transaction.
   * @param token
   *          The access token sent with the request.
   */
  public CapabilitiesTransaction(final IOConfig ioconfig, final MPSService source, final AccessToken token)
      throws WireException {
    super(ioconfig, source);
    accessToken = token;
  }

  /**
   * Overrides the TransactImpl method.
   */
  public void TransactImpl() throws TransactionStatusException, WireException {
    // Start off by creating the request.
    final RequestCapabilities request = new RequestCapabilities();
    // The request carries no fields, and only the first response message is examined.
    final XmlMessage[] responseArray = sendAndReceiveXmlMessage(request, accessToken);
    final XmlMessage thisResponse = responseArray[0];
    ResponseCapabilities response = null;

    // Handle both the successful and the error response.
    if (thisResponse instanceof ResponseCapabilities) {
      response = (ResponseCapabilities) thisResponse;
    } else if (thisResponse instanceof ResponseError) {
      final ResponseError responseError = (ResponseError) thisResponse;
      // After an error response the method returns and capabilityList stays null, unless
      // handleResponseError throws.
      handleResponseError(responseError.ErrorId, responseError.MPSError);
      return;
    } else {
      throw new WireException("BadCharlotteSyntax");
    }

    // The response contains a array of supported capabilities.
    if (response.CapabilityId != null) {
      // The list stays null when the response has no CapabilityId array, so callers see null
      // rather than an empty list.
      int noOfCapabilities = response.CapabilityId.length;
      this.capabilityList = new ArrayList(noOfCapabilities);

      // Iterate over the capabilities and save them in our list.
      for (int i = 0; i < noOfCapabilities; i++) {
        final CapabilityId capabilityId = response.CapabilityId[i];

        // Null entries are skipped, so the list can be shorter than the array.
        if (capabilityId != null) {
          this.capabilityList.add(capabilityId.CapabilityId);
        } // if
      } // for
    } // if (response.CapabilityId != null)
  }

  /**
   * Gets the list of capabilities reported by the server.
   * 
   * @return The list of capabilities reported by the server.
   */
  public List getCapabilities() {
    // Null before a successful TransactImpl or when the server reported no capability array.
    return this.capabilityList;
  }
}
