package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol VideoType element (see XmlMarshall for how the fields map to XML).
 */
public class VideoType {
    public boolean minimum;
    public String VideoType;
}
