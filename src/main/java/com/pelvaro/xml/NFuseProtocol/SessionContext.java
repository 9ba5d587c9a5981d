package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol SessionContext element (see XmlMarshall for how the fields map to XML).
 */
public class SessionContext {
    public SessionContextEntry[] SessionContextEntry;
}
