package com.pelvaro.xml.NFuseProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The NFuseProtocol ResponseLaunchRef message (see XmlMarshall for how the fields map to XML).
 */
public class ResponseLaunchRef extends XmlMessage {
    public String ErrorId;
    public MPSError MPSError;
    public String LaunchRef;
}
