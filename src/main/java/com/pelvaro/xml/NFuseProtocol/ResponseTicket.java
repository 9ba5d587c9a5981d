package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol ResponseTicket message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseTicket extends XmlMessage {
    public String ErrorId;
    public MPSError MPSError;
    public String Ticket;
}
