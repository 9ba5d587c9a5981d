package com.pelvaro.xml.CtxSTAProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The CtxSTAProtocol ResponseTicket message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseTicket extends XmlMessage {
    public String ErrorId;
    public Ticket Ticket;
    public String TicketVersion;
    public AuthorityID AuthorityID;
}
