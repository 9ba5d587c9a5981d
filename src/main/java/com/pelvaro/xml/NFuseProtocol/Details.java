package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol Details element (see XmlMarshall for how the fields map to XML).
 */
public class Details {
    public Settings[] Settings;
    public ContentSettings[] ContentSettings;
    public String[] Icon;
    public FileType[] FileType;
}
