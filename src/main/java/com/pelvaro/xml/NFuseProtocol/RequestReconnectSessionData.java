package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol RequestReconnectSessionData message (see XmlMarshall for how the fields map to XML).
 */
public class RequestReconnectSessionData extends XmlMessage {
    public String[] ServerType;
    public String[] ClientType;
    public String ClientName;
    public String DeviceId;
    public String[] SessionType;
    public SessionContext SessionContext;
    public Credentials Credentials;
}
