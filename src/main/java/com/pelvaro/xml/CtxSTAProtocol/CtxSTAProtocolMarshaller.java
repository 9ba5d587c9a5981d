package com.pelvaro.xml.CtxSTAProtocol;

import com.pelvaro.xml.rt.XmlMarshall;

/**
 * Marshaller of the CtxSTAProtocol documents: root element CtxSTAProtocol, messages looked up in this package.
 */
public class CtxSTAProtocolMarshaller extends XmlMarshall {
    public CtxSTAProtocolMarshaller(Integer major, Integer minor) {
        super("CtxSTAProtocol", major, minor);
    }
}
