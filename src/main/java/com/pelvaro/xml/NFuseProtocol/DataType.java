package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol DataType element (see XmlMarshall for how the fields map to XML).
 */
public class DataType {
    public String value;
}
