package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol FileType element (see XmlMarshall for how the fields map to XML).
 */
public class FileType {
    public String name;
    public String isdefault;
    public String overwrite;
    public String Description;
    public String Parameters;
    public String[] FileExtension;
    public String[] MimeType;
}
