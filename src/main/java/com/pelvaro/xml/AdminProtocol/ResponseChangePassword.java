package com.pelvaro.xml.AdminProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The AdminProtocol ResponseChangePassword message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseChangePassword extends XmlMessage {
    public String ErrorId;
}
