package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol RequestLaunchRef message (see XmlMarshall for how the fields map to XML).
 */
public class RequestLaunchRef extends XmlMessage {
    public String TicketTag;
    public String LaunchRefType;
    public String DeviceId;
    public SessionContext SessionContext;
    public String TimetoLive;
    public Credentials Credentials;
}
