package com.pelvaro.xml.ConfigProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The ConfigProtocol RequestRegistration message (see XmlMarshall for how the fields map to XML).
 */
public class RequestRegistration extends XmlMessage {
    public String ComponentInstanceId;
    public String ComponentVersion;
    public ComponentRegInfo[] ComponentRegInfo;
}
