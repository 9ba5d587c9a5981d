package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol SessionName element (see XmlMarshall for how the fields map to XML).
 */
public class SessionName {
    public String InName;
    public HostId HostId;
    public String SessionId;
}
