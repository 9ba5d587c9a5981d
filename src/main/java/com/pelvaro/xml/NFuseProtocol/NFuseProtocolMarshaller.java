package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMarshall;

/**
 * Marshaller of the NFuseProtocol documents: root element NFuseProtocol, messages looked up in this package.
 */
public class NFuseProtocolMarshaller extends XmlMarshall {
    public NFuseProtocolMarshaller(Integer major, Integer minor) {
        super("NFuseProtocol", major, minor);
    }
}
