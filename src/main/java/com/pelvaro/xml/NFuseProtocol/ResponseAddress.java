package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol ResponseAddress message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseAddress extends XmlMessage {
    public String ErrorId;
    public MPSError MPSError;
    public int RetryDelayHint;
    public String RetryReason;
    public String RetryKey;
    public ServerAddress ServerAddress;
    public SSLRelayAddress SSLRelayAddress;
    public CGPAddress CGPAddress;
    public String TicketTag;
}
