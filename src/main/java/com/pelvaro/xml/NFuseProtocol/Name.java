package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol Name element (see XmlMarshall for how the fields map to XML).
 */
public class Name {
    public String AppName;
    public SessionName SessionName;
}
