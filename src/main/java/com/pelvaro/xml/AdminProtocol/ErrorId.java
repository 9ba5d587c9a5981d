package com.pelvaro.xml.AdminProtocol;

/**
 * The AdminProtocol ErrorId element (see XmlMarshall for how the fields map to XML).
 */
public class ErrorId {
    public String ErrorId;
}
