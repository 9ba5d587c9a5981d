package com.pelvaro.xml.AdminProtocol;

import com.pelvaro.xml.rt.XmlMarshall;

/**
 * Marshaller of the AdminProtocol documents: root element AdminProtocol, messages looked up in this package.
 */
public class AdminProtocolMarshaller extends XmlMarshall {
    public AdminProtocolMarshaller(Integer major, Integer minor) {
        super("AdminProtocol", major, minor);
    }
}
