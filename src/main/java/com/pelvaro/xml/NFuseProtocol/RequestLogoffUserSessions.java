package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol RequestLogoffUserSessions message (see XmlMarshall for how the fields map to XML).
 */
public class RequestLogoffUserSessions extends XmlMessage {
    public String[] ServerType;
    public String[] ClientType;
    public String ClientName;
    public String DeviceId;
    public SessionContext SessionContext;
    public Credentials Credentials;
}
