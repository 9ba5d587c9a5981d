package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol SessionContextEntry element (see XmlMarshall for how the fields map to XML).
 */
public class SessionContextEntry {
    public String name;
    public String SessionContextEntry;
}
