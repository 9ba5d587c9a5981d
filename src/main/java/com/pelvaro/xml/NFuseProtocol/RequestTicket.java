package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol RequestTicket message (see XmlMarshall for how the fields map to XML).
 */
public class RequestTicket extends XmlMessage {
    public Credentials Credentials;
    public TicketType TicketType;
    public String TicketTag;
    public String TimetoLive;
    public String LaunchRef;
    public SessionContext SessionContext;
}
