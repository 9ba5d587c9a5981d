package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol Credentials element (see XmlMarshall for how the fields map to XML).
 */
public class Credentials {
    public String UserName;
    public Domain Domain;
    public Password Password;
    public String AnonymousUser;
    public String LinkAuthenticated;
    public ID[] ID;
}
