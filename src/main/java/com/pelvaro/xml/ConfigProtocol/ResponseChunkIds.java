package com.pelvaro.xml.ConfigProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The ConfigProtocol ResponseChunkIds message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseChunkIds extends XmlMessage {
    public String ErrorId;
    public String NotRegistered;
    public String[] ConfigurationChunkId;
}
