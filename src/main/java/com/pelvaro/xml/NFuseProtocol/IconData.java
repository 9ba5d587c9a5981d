package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol IconData element (see XmlMarshall for how the fields map to XML).
 */
public class IconData {
    public int size;
    public int bpp;
    public String format;
    public String IconData;
}
