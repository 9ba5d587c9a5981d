package com.pelvaro.xml.ConfigProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The ConfigProtocol ResponseError message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseError extends XmlMessage {
    public String ErrorId;
}
