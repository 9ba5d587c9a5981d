package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol ResponseReconnectSessionData message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseReconnectSessionData extends XmlMessage {
    public AppDataSet[] AppDataSet;
    public String ErrorId;
    public MPSError MPSError;
}
