package com.pelvaro.xml.RadeProtocol;

import com.pelvaro.xml.rt.XmlMarshall;

/**
 * Marshaller of the RadeProtocol documents: root element RadeProtocol, messages looked up in this package.
 */
public class RadeProtocolMarshaller extends XmlMarshall {
    public RadeProtocolMarshaller(Integer major, Integer minor) {
        super("RadeProtocol", major, minor);
    }
}
