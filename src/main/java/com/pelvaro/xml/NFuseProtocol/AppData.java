package com.pelvaro.xml.NFuseProtocol;

/**
 * The NFuseProtocol AppData element (see XmlMarshall for how the fields map to XML).
 */
public class AppData {
    public String type;
    public DataType DataType;
    public String InName;
    public String FName;
    public int SeqNo;
    public Details[] Details;
    public IconData[] IconData;
    public String ServerType;
    public String[] ClientType;
    public String RadeOfflineMode;
    public HostId HostId;
    public String SessionId;
}
