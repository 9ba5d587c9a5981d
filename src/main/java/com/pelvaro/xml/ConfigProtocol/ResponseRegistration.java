package com.pelvaro.xml.ConfigProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The ConfigProtocol ResponseRegistration message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseRegistration extends XmlMessage {
    public String ErrorId;
}
