package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol ID element (see XmlMarshall for how the fields map to XML).
 */
public class ID {
    public String type;
    public String ID;
}
