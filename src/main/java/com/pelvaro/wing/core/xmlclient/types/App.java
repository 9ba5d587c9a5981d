/*
 * Holds one published application's identity, launch flags and settings. All three public
 * constructors delegate to one private constructor. That constructor interns each non-null string,
 * packs the desktop and content-address flags into the typeFlag bit set, strips quotes from the
 * content address, and starts with a fresh AppSettings object. Most display and launch getters
 * read through to that AppSettings, which applySettings overlays and setDetails can replace. Two
 * App objects are equal when their names match ignoring case and their sequence numbers match.
 */
package com.pelvaro.wing.core.xmlclient.types;

import com.pelvaro.wing.Icon;
import com.pelvaro.wing.core.xmlclient.util.NameValueTargetTriplet;
import com.pelvaro.wing.types.FileType;

import java.util.Vector;

/**
   <br>Represents all the possible settings and metadata for one published application.<br>
 */
public class App
{
    // Field: appName
    //
    // <br>The name of the application.<br>
    //
    private String appName;

    // Field: friendlyName
    //
    // <br>The friendly name (description) for the application.<br>
    //
    private String friendlyName;
    /**
     * Set only through the six-argument constructor. The other constructors leave these three
     * fields null.
     */
    private String hostId;
    private String hostIdType;
    private String sessionId;

    // Field: sequenceNum
    //
    // <br>Sequence number of the application; used together with the name for equality.<br>
    //
    private int    sequenceNum;

    // Field: disabled
    //
    // <br>If true, the application is disabled.<br>
    //
    private boolean disabled;

    // Field: minSoundType
    //
    // <br>If true, mimimum client sound is requested. Value of
    // false indicates the clients preferred setting should be used.<br>
    //
    private boolean minSoundType;

    // Field: minVideoType
    //
    // <br>If true, minimum video type is requested.
    // Value of false indicates the clients preferred setting should be used.<br>
    //
    private boolean minVideoType;

    // Field: minEncryptionLevel
    //
    // <br>If true, minimum client encryption level is requested.
    // Value of false indicates the clients preferred setting should be used.<br>
    //
    private boolean minEncryptionLevel;

    // Field: serverType
    //
    // <br>Name of the interface to use to launch RADE applications.<br>
    //
    private String serverType;

    /**
     * A copy of the caller's array with each element interned, or null when none was given.
     */
    private String clientTypes[];

    // Field: radeOfflineMode
    //
    // <br>Offline flag to be sent to the RADE Interface.<br>
    //
    private String radeOfflineMode;
    
    // Field: radeLicenseType
    //
    // <br>LicenseType flag to be sent to the RADE Interface<br>
    //
    private String radeLicenseType;
    
    // Field: contentAdr
    //
    // <br>If non-empty, the application is a content-based URL -- it should be
    // launched using the described content URL.<br>
    //
    private String contentAdr;

    /**
     * Never null after construction. setDetails can replace it with another App's settings object,
     * which the two Apps then share.
     */
    private AppSettings appSettings;

    /**
     * Bit values within typeFlag. They are distinct powers of two so both can be set at once; for
     * example, a desktop content app has typeFlag 3.
     */
    private static final int APP_IS_DESKTOP = 1;

    private static final int APP_IS_CONTENT = 2;

    // Field: typeFlag
    //
    // <br>Holds bits set if the application is a desktop connection
    // request and/or a content-based URL.<br>
    //
    private int typeFlag;

    /**
     * Both arrays are stored by reference as passed. A null fileTypes makes the lookup methods
     * return null.
     */
    private FileType[] fileTypes = null;
    private NameValueTargetTriplet[] clientCookies = null;

    /**
     * Every field is null, zero or false. Because contentAdr is null, the content bit stays clear.
     */
    public App() {
        this(false,       //deprecated
             null,        //appName
             null,        //friendlyName
             null,        //hostId
             null,        //hostIdType
             null,        //sessionId
             0,           //sequenceNum
             false,       //disabled
             false,       //desktop
             false,       //minSoundType
             false,       //minVideoType
             false,       //minEncryptionLevel
             null,        //contentAdr
             null,        //fileTypes
             null,        //clientCookies
             null,        //serverType
             null,        //clientTypes
             null,         //radeOfflineMode
             null);       //radelicensetype
    }

    /**
     * Leaves hostId, hostIdType and sessionId null.
     */
    public App(String appName,
               String friendlyName,
               int    sequenceNum,
               boolean disabled,
               boolean desktop,
               boolean minSoundType,
               boolean minVideoType,
               boolean minEncryptionLevel,
               String contentAdr,
               FileType[] fileTypes,
               NameValueTargetTriplet[] clientCookies,
               String serverType,
               String[] clientTypes,
               String radeOfflineMode,
               String radeLicenseType)
    {
        this(false,        //deprecated     
             appName,      //appName        
             friendlyName, //friendlyName   
             null,         //hostId
             null,         //hostIdType
             null,         //sessionId
             sequenceNum,  //sequenceNum    
             disabled,     //disabled       
             desktop,      //desktop        
             minSoundType, //minSoundType   
             minVideoType, //minVideoType   
             minEncryptionLevel, // minEncryptionLevel
             contentAdr,         //contentAdr        
             fileTypes,        //fileTypes       
             clientCookies,
             serverType,
             clientTypes,
             radeOfflineMode,
             radeLicenseType);
    }

    /**
     * Fills only the identity, session and server-type fields. All flags stay false, sequenceNum
     * is 0 and the content bit is clear.
     */
    public App(String appName,
               String friendlyName,
               String hostId,
               String hostIdType,
               String sessionId,
               String serverType)
    {
        this(false,       //deprecated
             appName,     //appName
             friendlyName,//friendlyName
             hostId,      //hostId
             hostIdType,  //hostIdType
             sessionId,   //sessionId
             0,           //sequenceNum
             false,       //disabled
             false,       //desktop
             false,       //minSoundType
             false,       //minVideoType
             false,       //minEncryptionLevel
             null,        //contentAdr
             null,        //fileTypes
             null,        //clientCookies
             serverType, //serverType
             null,        //clientTypes
             null,        //radeOfflineMode
             null);       //radelicensetype
    }

    /**
     * The deprecated argument is never read.
     */
    private App(boolean deprecated,
                String appName,
                String friendlyName,
                String hostId,
                String hostIdType,
                String sessionId,
                int    sequenceNum,
                boolean disabled,
                boolean desktop,
                boolean minSoundType,
                boolean minVideoType,
                boolean minEncryptionLevel,
                String contentAdr,
                FileType[] fileTypes,
                NameValueTargetTriplet[] clientCookies,
                String serverType,
                String[] clientTypes,
                String radeOfflineMode,
               String radeLicenseType)
    {
        // Interning lets equal strings held by many App objects share one instance. Null arguments
        // leave the field null and are not interned.
        if (appName != null) {
            this.appName = appName.intern();
        }
        if (friendlyName != null) {
            this.friendlyName = friendlyName.intern();
        }
        if (hostId != null) {
            this.hostId = hostId.intern();
        }
        if (hostIdType != null) {
            this.hostIdType = hostIdType.intern();
        }
        if (sessionId != null) {
            this.sessionId = sessionId.intern();
        }
        this.sequenceNum = sequenceNum;
        this.disabled = disabled;
        // Desktop is recorded as a bit in typeFlag rather than in a boolean field of its own.
        this.setAppIsDesktop(desktop);
        // A non-null content address sets the content bit, even if it is empty after stripping. A
        // null one leaves the bit clear and contentAdr null.
        if (contentAdr != null) {
            this.setContentAdr(contentAdr.intern());
        }
        this.minSoundType = minSoundType;
        this.minVideoType = minVideoType;
        this.minEncryptionLevel = minEncryptionLevel;
        this.fileTypes = fileTypes;
        this.clientCookies = clientCookies;

        if (serverType != null) {
            this.serverType = serverType.intern();
        }

        // A null element in clientTypes throws NullPointerException at intern.
        if (clientTypes != null) {
            this.clientTypes = new String[clientTypes.length];
            for (int i=0; i < clientTypes.length; ++i ) {
                this.clientTypes[i] = clientTypes[i].intern();
            }
        }

        if (radeOfflineMode != null)
        {
            this.radeOfflineMode = radeOfflineMode.intern();
        }
          
        if (radeLicenseType != null)
        {
            this.radeLicenseType = radeLicenseType.intern();
        }

        // default the settings to "blank" -- calling method can
        //  add to the settings via method calls
        appSettings = new AppSettings(true);
    }

    // Method: setDetails
    //
    // <br> sets /changes the details of the app
    //
    public void setDetails(App newdetails)
    {
        // Copies only the flags, content address, settings, typeFlag and file types. Name,
        // sequence number, host and session ids, server and client types, RADE modes and cookies
        // keep their current values. Copying typeFlag carries both the desktop and content bits
        // over along with contentAdr.
        this.disabled = newdetails.disabled;
        this.minSoundType = newdetails.minSoundType;
        this.minVideoType = newdetails.minVideoType;
        this.minEncryptionLevel = newdetails.minEncryptionLevel;
        this.contentAdr = newdetails.contentAdr;
        this.appSettings = newdetails.appSettings;
        this.typeFlag = newdetails.typeFlag;
        this.fileTypes = newdetails.fileTypes;
    }

    public String getAppName()
    {
        return appName;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    // Method: getName()
    // <br> returns appName<br>
    //
    public String getName()
    {
        return appName;
    }

    public String getServerType() {
        return serverType;
    }

    public String[] getClientTypes() {
        return clientTypes;
    }
    
    public String getRadeOfflineMode() {
        return radeOfflineMode;
    }

    public String getRadeLicenseType() {
      return radeLicenseType;
    }

    public String getHostId()
    {
        return hostId;
    }

    public String getHostIdType()
    {
        return hostIdType;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public int getSequenceNum()
    {
        return sequenceNum;
    }

    public boolean getDisabled()
    {
        return disabled;
    }

    /**
     * Sets or clears only the desktop bit and leaves the content bit as it was.
     */
    private void setAppIsDesktop(boolean desktop)
    {
        if (desktop)
            typeFlag |= APP_IS_DESKTOP;
        else typeFlag &= ~APP_IS_DESKTOP;
    }
    public boolean getAppIsDesktop()
    {
        return ((typeFlag & APP_IS_DESKTOP) != 0);
    }

    /**
     * Sets or clears only the content bit and leaves the desktop bit untouched.
     */
    private void setAppIsContent(boolean content)
    {
        if (content)
            typeFlag |= APP_IS_CONTENT;
        else typeFlag &= ~APP_IS_CONTENT;
    }
    public boolean getAppIsContent()
    {
        return ((typeFlag & APP_IS_CONTENT) != 0);
    }

    private void setContentAdr(String val)
    {
        // strip-out any leading or trailing quote chars: " or '
        //
        String src = val.trim();
        int len = src.length();

        this.setAppIsContent(true);

        // trim leading quotes
        int ndx = 0;
        while((ndx < len) &&
              ((src.charAt(ndx) == '"') || (src.charAt(ndx) == '\'')))
        {
            ndx++;
        }
        String s = src.substring(ndx);

        // trim trailing quotes
        len = s.length() - 1;
        // Once the leading quotes are gone, index 0 is not a quote unless s is empty, so stopping
        // at ndx > 0 loses nothing. For an empty s, ndx starts at -1 and substring(0, 0) yields
        // "".
        ndx = len;
        while((ndx > 0) &&
              ((s.charAt(ndx) == '"') || (s.charAt(ndx) == '\'')))
        {
            ndx--;
        }
        contentAdr = s.substring(0, ndx+1);

    }
    public String getContentAdr()
    {
        return contentAdr;
    }

    /**
     * These getters read through to appSettings, so they reflect any overlay made by applySettings
     * or any replacement made by setDetails.
     */
    public int getWindowPercentage()
    {
        return this.appSettings.getWindowPercent();
    }

    public int getWindowWidth()
    {
        return this.appSettings.getWindowWidth();
    }

    public int getWindowHeight()
    {
        return this.appSettings.getWindowHeight();
    }

    public int getColorDepth()
    {
        return this.appSettings.getColorDepth();
    }

    public String getSoundType()
    {
        return this.appSettings.getSoundType();
    }

    public String getEncryptionLevel()
    {
        return this.appSettings.getEncryptionLevel();
    }

    public String getVideoType()
    {
        return this.appSettings.getVideoType();
    }
    public boolean getStartmenu()
    {
        return this.appSettings.getStartmenu();
    }

    public String getStartmenuRoot()
    {
        return this.appSettings.getStartmenuRoot();
    }

    public String getStartmenuPath()
    {
        return this.appSettings.getStartmenuPath();
    }

    public boolean getDesktop()
    {
        return this.appSettings.getDesktop();
    }

    public String getFolder()
    {
        return this.appSettings.getFolder();
    }

    public String getPublisherName()
    {
        return this.appSettings.getPublisherName();
    }

    /**
     * A missing value counts as false. "true" in any letter case counts as true, and every other
     * string counts as false.
     */
    public boolean getSSLEnabled()
    {
        if (this.appSettings.getSSLEnabled() == null ) {
            return false;
        }
        else {
            return this.appSettings.getSSLEnabled().equalsIgnoreCase("true");
        }
    }

    public boolean getRemoteAccessEnabled()
    {
        return this.appSettings.getRemoteAccessEnabled();
    }

    public String getDescription()
    {
        return this.appSettings.getDescription();
    }

    public Icon getIcon()
    {
        return this.appSettings.getIcon();
    }

    public void setIcon(Icon newIcon)
    {
        this.appSettings.setIcon(newIcon);
    }

    public Vector getIconData()
    {
        return this.appSettings.getIconData();
    }

    public AppSettings getSettings()
    {
        return this.appSettings;
    }

    /**
     * Merges into the existing settings object, which another App may also hold after setDetails.
     */
    public void applySettings(AppSettings settings)
    {
        this.appSettings.overlaySettings(settings);
    }

    public String getWindowType()
    {
        return this.appSettings.getWindowType();
    }

    /**
     * Matches on name ignoring case plus sequence number; for example, "Notepad"/3 equals
     * "NOTEPAD"/3 but not "Notepad"/4. The other App's name must be non-null because
     * equalsIgnoreCase is called on it. A null name on this App simply gives false.
     */
    public boolean equals(Object o)
    {
        boolean isEqual = false;
        if (o instanceof App)
        {
            isEqual = (((App)o).getAppName().equalsIgnoreCase(this.getAppName()) &&
                    ((App)o).getSequenceNum() == this.getSequenceNum());
        }
        return isEqual;
    }

    /**
     * Returns the first file type in array order that supports the extension and stops the loop at
     * that match. Returns null if nothing matches or there are no file types.
     */
    public FileType getFileTypeByExtension(String extension)
    {
        FileType foundType = null;

        if (fileTypes != null)
        {
            for (int i = 0; i < fileTypes.length && foundType == null; i++)
            {
                if (fileTypes[i].supportsExtension(extension))
                {
                    foundType = fileTypes[i];
                }
            }
        }

        return foundType;
    }

    /**
     * Same first-match search as the extension lookup, but by MIME type.
     */
    public FileType getFileTypeByMimeType(String mimeType)
    {
        FileType foundType = null;

        if (fileTypes != null)
        {
            for (int i = 0; i < fileTypes.length && foundType == null; i++)
            {
                if (fileTypes[i].supportsMimeType(mimeType))
                {
                    foundType = fileTypes[i];
                }
            }
        }

        return foundType;
    }

    /**
     * A null-tolerant trim that reads no fields of the object.
     */
    public String trim(String str)
    {
        return str == null ? null : str.trim();
    }

    public NameValueTargetTriplet[] getClientCookies() {
        return this.clientCookies;
    }

    public FileType[] getFileTypes() {
        return this.fileTypes;
    }

    public String getRadeInitialApp() {
        return appSettings.getRadeInitialApp();
    }

    public String getRadeExtraCmdLine() {
        return appSettings.getRadeExtraCmdLine();
    }

    public String getRadeRunSaferLevel() {
        return appSettings.getRadeRunSaferLevel();
    }

    /**
     * Lists only identity and flag fields. Settings, content address, server and client types,
     * file types and cookies are left out.
     */
    public String toString() {
        String str = "App details:\n";
        str += "appName = " + appName + "\n";
        str += "friendlyName = " + friendlyName + "\n";
        str += "hostId = " + hostId + "\n";
        str += "hostIdType = " + hostIdType + "\n";
        str += "sessionId = " + sessionId + "\n";
        str += "sequenceNum = " + sequenceNum + "\n";
        str += "disabled = " + disabled + "\n";
        str += "minSoundType = " + minSoundType + "\n";
        str += "minVideoType = " + minVideoType+ "\n";
        str += "minEncryptionLevel = " + minEncryptionLevel + "\n";
        
        return str;
    }
}
