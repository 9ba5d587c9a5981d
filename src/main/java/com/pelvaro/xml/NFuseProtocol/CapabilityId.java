package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol CapabilityId element (see XmlMarshall for how the fields map to XML).
 */
public class CapabilityId {
    public String CapabilityId;
}
