package com.pelvaro.xml.AdminProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The AdminProtocol ResponseError message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseError extends XmlMessage {
    public ErrorId ErrorId;
}
