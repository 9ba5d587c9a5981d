package com.pelvaro.xml.ConfigProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The ConfigProtocol RequestConfiguration message (see XmlMarshall for how the fields map to XML).
 */
public class RequestConfiguration extends XmlMessage {
    public String ComponentInstanceId;
    public String ComponentVersion;
    public String[] ConfigurationChunkId;
}
