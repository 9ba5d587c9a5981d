package com.pelvaro.xml.ConfigProtocol;

/**
 * The ConfigProtocol ComponentRegInfo element (see XmlMarshall for how the fields map to XML).
 */
public class ComponentRegInfo {
    public String key;
    public String ComponentRegInfo;
}
