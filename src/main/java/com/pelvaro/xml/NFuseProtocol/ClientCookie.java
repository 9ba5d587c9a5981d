package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol ClientCookie element (see XmlMarshall for how the fields map to XML).
 */
public class ClientCookie {
    public String name;
    public String target;
    public String ClientCookie;
}
