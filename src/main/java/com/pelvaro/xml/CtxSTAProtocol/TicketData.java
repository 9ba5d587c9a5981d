package com.pelvaro.xml.CtxSTAProtocol;

/**
 * The CtxSTAProtocol TicketData element (see XmlMarshall for how the fields map to XML).
 */
public class TicketData {
    public Value[] Value;
}
