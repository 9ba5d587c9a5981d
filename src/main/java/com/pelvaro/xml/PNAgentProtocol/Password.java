package com.pelvaro.xml.PNAgentProtocol;

/**
 * The PNAgentProtocol Password element (see XmlMarshall for how the fields map to XML).
 */
public class Password {
    public String encoding;
    public String Password;
}
