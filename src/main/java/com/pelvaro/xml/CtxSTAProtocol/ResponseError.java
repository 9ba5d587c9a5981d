package com.pelvaro.xml.CtxSTAProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The CtxSTAProtocol ResponseError message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseError extends XmlMessage {
    public String ErrorId;
}
