package com.pelvaro.xml.AdminProtocol;

import com.pelvaro.xml.rt.XmlMessage;

/**
 * The AdminProtocol RequestChangePassword message (see XmlMarshall for how the fields map to XML).
 */
public class RequestChangePassword extends XmlMessage {
    public String UserName;
    public Domain Domain;
    public String OldPassword;
    public String NewPassword;
    public Hash Hash;
}
