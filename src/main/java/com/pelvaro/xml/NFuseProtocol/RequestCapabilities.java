package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol RequestCapabilities message (see XmlMarshall for how the fields map to XML).
 */
public class RequestCapabilities extends XmlMessage {
}
