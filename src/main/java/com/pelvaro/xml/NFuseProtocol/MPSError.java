package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol MPSError element (see XmlMarshall for how the fields map to XML).
 */
public class MPSError {
    public String type;
    public String MPSError;
}
