/*
 * Holds one NFuseProtocol Settings element; XmlMarshall writes appisdisabled and appisdesktop as
 * attributes and every other non-null field as a child element, in declaration order.
 */
package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol Settings element (see XmlMarshall for how the fields map to XML).
 */
public class Settings {
    public boolean appisdisabled;
    public boolean appisdesktop;
    public String Folder;
    public String Description;
    public String WinType;
    /**
     * An empty WinScale element reads as 0, while non-numeric text makes MessageDataReceived
     * return null.
     */
    public int WinScale;
    public int WinWidth;
    public int WinHeight;
    public int WinColor;
    public String PublisherName;
    public String SSLEnabled;
    public boolean RemoteAccessEnabled;
    public String RadeInitialApp;
    public String RadeExtraCmdLine;
    public String RadeRunSaferLevel;
    public SoundType SoundType;
    public VideoType VideoType;
    public Encryption Encryption;
    public AppOnDesktop AppOnDesktop;
    public AppInStartmenu AppInStartmenu;
}
