package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol HostId element (see XmlMarshall for how the fields map to XML).
 */
public class HostId {
    public String type;
    public String HostId;
}
