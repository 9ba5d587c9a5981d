package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol SoundType element (see XmlMarshall for how the fields map to XML).
 */
public class SoundType {
    public boolean minimum;
    public String SoundType;
}
