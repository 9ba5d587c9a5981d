package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol RequestValidateCredentials message (see XmlMarshall for how the fields map to XML).
 */
public class RequestValidateCredentials extends XmlMessage {
    public Credentials Credentials;
}
