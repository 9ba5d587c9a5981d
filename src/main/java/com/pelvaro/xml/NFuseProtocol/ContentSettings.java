package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol ContentSettings element (see XmlMarshall for how the fields map to XML).
 */
public class ContentSettings {
    public boolean appisdisabled;
    public String Folder;
    public String Description;
    public boolean RemoteAccessEnabled;
    public AppOnDesktop AppOnDesktop;
    public AppInStartmenu AppInStartmenu;
    public String ContentAddress;
}
