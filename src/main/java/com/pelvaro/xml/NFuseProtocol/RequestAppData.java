package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol RequestAppData message (see XmlMarshall for how the fields map to XML).
 */
public class RequestAppData extends XmlMessage {
    public Scope Scope;
    public String ClientName;
    public ClientAddress ClientAddress;
    public String[] AppName;
    public String[] DesiredDetails;
    public DesiredIconData[] DesiredIconData;
    public String[] ServerType;
    public String CRC;
    public String[] ClientType;
    public Credentials Credentials;
    public SessionContext SessionContext;
}
