package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol RequestAddress message (see XmlMarshall for how the fields map to XML).
 */
public class RequestAddress extends XmlMessage {
    public Name Name;
    public String ClientName;
    public String ClientType;
    public ClientAddress ClientAddress;
    public ServerAddress ServerAddress;
    public ClientCookie[] ClientCookie;
    public String[] Flags;
    public Credentials Credentials;
    public String RetryKey;
}
