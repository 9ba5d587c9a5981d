package com.pelvaro.xml.ConfigProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The ConfigProtocol ResponseConfiguration message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseConfiguration extends XmlMessage {
    public String ErrorId;
    public String NotRegistered;
    public ConfigurationChunk[] ConfigurationChunk;
    public ChunkUnavailable[] ChunkUnavailable;
}
