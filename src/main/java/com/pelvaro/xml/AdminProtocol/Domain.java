package com.pelvaro.xml.AdminProtocol;

/**
 * The AdminProtocol Domain element (see XmlMarshall for how the fields map to XML).
 */
public class Domain {
    public String type;
    public String Domain;
}
