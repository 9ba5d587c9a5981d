package com.pelvaro.xml.CtxSTAProtocol;

/**
 * The CtxSTAProtocol AuthorityID element (see XmlMarshall for how the fields map to XML).
 */
public class AuthorityID {
    public String authorityType;
    public String AuthorityID;
}
