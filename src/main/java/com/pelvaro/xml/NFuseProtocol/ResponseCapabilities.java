package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol ResponseCapabilities message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseCapabilities extends XmlMessage {
    public CapabilityId[] CapabilityId;
}
