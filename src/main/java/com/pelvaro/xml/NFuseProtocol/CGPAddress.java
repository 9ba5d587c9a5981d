package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol CGPAddress element (see XmlMarshall for how the fields map to XML).
 */
public class CGPAddress {
    public String addresstype;
    public String CGPAddress;
}
