package com.pelvaro.xml.ConfigProtocol;

import com.pelvaro.xml.rt.XmlMarshall;

/**
 * Marshaller of the ConfigProtocol documents: root element ConfigProtocol, messages looked up in this package.
 */
public class ConfigProtocolMarshaller extends XmlMarshall {
    public ConfigProtocolMarshaller(Integer major, Integer minor) {
        super("ConfigProtocol", major, minor);
    }
}
