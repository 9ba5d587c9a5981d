package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol AppOnDesktop element (see XmlMarshall for how the fields map to XML).
 */
public class AppOnDesktop {
    public boolean value;
}
