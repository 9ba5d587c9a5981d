package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol DesiredIconData element (see XmlMarshall for how the fields map to XML).
 */
public class DesiredIconData {
    public String size;
    public String bpp;
    public String format;
}
