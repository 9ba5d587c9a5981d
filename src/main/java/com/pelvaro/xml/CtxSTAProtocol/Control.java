package com.pelvaro.xml.CtxSTAProtocol;

/**
 * The CtxSTAProtocol Control element (see XmlMarshall for how the fields map to XML).
 */
public class Control {
    public Boolean Refreshable;
}
