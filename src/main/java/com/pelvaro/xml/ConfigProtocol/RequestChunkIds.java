package com.pelvaro.xml.ConfigProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The ConfigProtocol RequestChunkIds message (see XmlMarshall for how the fields map to XML).
 */
public class RequestChunkIds extends XmlMessage {
    public String ComponentInstanceId;
    public String ComponentVersion;
}
