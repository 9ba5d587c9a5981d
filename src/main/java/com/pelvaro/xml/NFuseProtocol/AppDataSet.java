package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol AppDataSet element (see XmlMarshall for how the fields map to XML).
 */
public class AppDataSet {
    public AppData[] AppData;
    public ClientCookie[] ClientCookie;
    public String RadeLicenseType;
}
