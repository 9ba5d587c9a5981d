package com.pelvaro.xml.CtxSTAProtocol;

/**
 * The CtxSTAProtocol Ticket element (see XmlMarshall for how the fields map to XML).
 */
public class Ticket {
    public String ticketType;
    public String Ticket;
}
