package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol ResponseError message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseError extends XmlMessage {
    public String ErrorId;
    public MPSError MPSError;
}
