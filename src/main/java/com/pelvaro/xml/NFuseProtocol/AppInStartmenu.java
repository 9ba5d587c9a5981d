package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol AppInStartmenu element (see XmlMarshall for how the fields map to XML).
 */
public class AppInStartmenu {
    public boolean value;
    public String root;
    public String AppInStartmenu;
}
