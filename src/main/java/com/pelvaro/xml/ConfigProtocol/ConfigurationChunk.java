package com.pelvaro.xml.ConfigProtocol;

/**
 * The ConfigProtocol ConfigurationChunk element (see XmlMarshall for how the fields map to XML).
 */
public class ConfigurationChunk {
    public String id;
    public String ConfigurationChunk;
}
