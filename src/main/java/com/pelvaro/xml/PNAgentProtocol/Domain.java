package com.pelvaro.xml.PNAgentProtocol;

/**
 * The PNAgentProtocol Domain element (see XmlMarshall for how the fields map to XML).
 */
public class Domain {
    public String type;
    public String Domain;
}
