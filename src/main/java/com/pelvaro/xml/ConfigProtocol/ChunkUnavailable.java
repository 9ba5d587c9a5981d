package com.pelvaro.xml.ConfigProtocol;

/**
 * The ConfigProtocol ChunkUnavailable element (see XmlMarshall for how the fields map to XML).
 */
public class ChunkUnavailable {
    public String id;
}
