package com.pelvaro.xml.CtxSTAProtocol;

/**
 * The CtxSTAProtocol Value element (see XmlMarshall for how the fields map to XML).
 */
public class Value {
    public String name;
    public String Value;
}
