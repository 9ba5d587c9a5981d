/*
 * Sends one caller-supplied XML message to the RADE service and keeps the first reply. The
 * constructor stores the request and passes connection details to the RADE base class.
 * TransactImpl sends it through sendAndReceiveXmlMessage and stores responses[0], so
 * getResponseMessage returns null until TransactImpl has stored a reply.
 */
package com.pelvaro.wing.core.xmlclient.transactions.rade;

import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.xml.rt.XmlMessage;

public class GenericRadeTransaction extends RadeProtocolTransaction {

    private XmlMessage radeRequest = null;
    private XmlMessage radeResponse = null;

    public GenericRadeTransaction(IOConfig config,
                                  MPSService service,
                                  XmlMessage xmlData) throws
            WireException {
        super(config, service);
        radeRequest = xmlData;
    }

    public XmlMessage getResponseMessage() {
        return radeResponse;
    }

    public void TransactImpl() throws
            TransactionStatusException, WireException {
            final XmlMessage[] responses = sendAndReceiveXmlMessage(radeRequest);
        // A null first reply is treated as a protocol error and raised as WireException, which
        // leaves any earlier response in place.
        if (responses[0] != null)
            radeResponse = responses[0];
        else
            throw new WireException("BadCharlotteSyntax");
    }
}
