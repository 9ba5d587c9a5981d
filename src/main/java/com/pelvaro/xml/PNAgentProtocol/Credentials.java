package com.pelvaro.xml.PNAgentProtocol;

/**
 * The PNAgentProtocol Credentials element (see XmlMarshall for how the fields map to XML).
 */
public class Credentials {
    public String UserName;
    public Domain Domain;
    public Password Password;
    public String AnonymousUser;
}
