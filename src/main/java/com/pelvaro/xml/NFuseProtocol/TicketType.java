package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol TicketType element (see XmlMarshall for how the fields map to XML).
 */
public class TicketType {
    public String TicketType;
}
