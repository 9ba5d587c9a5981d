package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol ResponseValidateCredentials message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseValidateCredentials extends XmlMessage {
    public String ErrorId;
    public MPSError MPSError;
    public boolean ShowPasswordExpiryWarning;
    public int DaysUntilPasswordExpiry;
}
