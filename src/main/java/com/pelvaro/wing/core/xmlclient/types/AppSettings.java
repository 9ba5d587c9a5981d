/*
 * Holds display and launch settings for one app, plus a bit mask recording which settings have
 * been set. Every setter that accepts its value also sets that setting's bit. overlaySettings
 * copies across only the settings whose bits are set in the other object, so a base set of values
 * can be layered with partial overrides. Static validate methods check candidate values against
 * accepted names and ranges; the setters do not call them.
 */
package com.pelvaro.wing.core.xmlclient.types;

import com.pelvaro.wing.Icon;

import java.util.Vector;

public class AppSettings {
  /**
   * Color depth codes are distinct single bits.
   */
  public static final int COLOR_DEPTH_16_COLORS   =   0x1;  
  public static final int COLOR_DEPTH_256_COLORS  =   0x2;  
  public static final int COLOR_DEPTH_HIGH_COLOR =   0x4;  
  public static final int COLOR_DEPTH_TRUE_COLOR  =   0x8;  

  /**
   * One bit per setting, set by the matching setter and read by overlaySettings; no method here
   * clears a bit.
   */
  private int validSettingsMask;
  final static int VALID_WINDOW_TYPE           = 0x1;    
  final static int VALID_COLOR_DEPTH           = 0x2;    
  final static int VALID_SOUND                 = 0x4;    
  final static int VALID_VIDEO                 = 0x8;    
  final static int VALID_ENCRYPTION            = 0x10;   
  final static int VALID_DESKTOP               = 0x20;   
  final static int VALID_STARTMENU             = 0x40;   
  final static int VALID_FOLDER                = 0x100000;
  final static int VALID_DESCRIPTION           = 0x200000;
  final static int VALID_ICONFILE              =  0x80;   
  final static int VALID_PERCENT               =  0x100;  
  final static int VALID_PIXELS                =  0x200;  
  final static int VALID_PUBLISHER             =  0x0400;
  final static int VALID_SSLENABLED            =  0x0800;
  final static int VALID_STARTMENUPATH         =  0x1000;
  final static int VALID_STARTMENUROOT         =  0x2000;
  final static int VALID_ICON                  =  0x4000;
  final static int VALID_REMOTEACCESSENABLED   =  0x8000;
  final static int VALID_RADEINITIALAPP        = 0x10000;
  final static int VALID_RADEEXTRACMDLINE      = 0x20000;
  final static int VALID_RADERUNSAFERLEVEL     = 0x40000;
  final static int VALID_ICON_DATA             = 0x80000;
  /**
   * As an int this literal is -1, with all 32 bits set.
   */
  final static int VALID_ALL                   =  0xffffffff;

  public AppSettings() {
      this(false);
  }

  public AppSettings(boolean serverCreatedSettings) {
  }

  private String windowType;
  private int windowHeight;
  private int windowWidth;
  private int windowScale;

  private int colorDepth;

  private String soundType;
  private String videoType;
  private String encryptionLevel;

  private String folder;
  private String publisherName;
  private String sslEnabled;
  private boolean remoteAccessEnabled;
  private String description;
  private boolean placeOnDesktop;
  private boolean placeInStartMenu;
  private String startMenuPath;
  private String startMenuRoot;
  private Icon icon;
  private Vector iconData;

  private String radeInitialApp;
  private String radeExtraCmdLine;
  private String radeRunSaferLevel;

  /**
   * Stored without validation, null included, and the bit is set either way.
   */
  public void setWindowType(String wt) {
    windowType = wt;
    setValid(VALID_WINDOW_TYPE);
  }

  public String getWindowType() {
    return windowType;
  }

  public int getWindowHeight() {
    return windowHeight;
  }

  public int getWindowWidth() {
    return windowWidth;
  }

  /**
   * Both dimensions must be positive, otherwise nothing is stored and the pixels bit stays as it
   * was; for example (800, 0) is ignored. The upper test fails only for Integer.MAX_VALUE itself.
   */
  public void setWindowPixels(int width, int height) {
    if ((width > 0) && (width < Integer.MAX_VALUE) && (height > 0) && (height < Integer.MAX_VALUE)) {
      windowHeight = height;
      windowWidth  = width;
      setValid(VALID_PIXELS);
    }
  }

  /**
   * The scale is reported only while the window type is exactly percent (case-sensitive),
   * otherwise 0. overlaySettings copies the scale through this getter, so an overlayer whose type
   * is unset or spelled Percent hands over 0 even if its scale was set.
   */
  public int getWindowPercent() {
    if ((windowType == null) || !windowType.equals("percent"))
      return 0;
    else
      return windowScale;
  }

  /**
   * Stored without a range check; validateWindowScale gives the accepted range of 1 to 100.
   */
  public void setWindowPercentage(int s) {
    windowScale = s;
    setValid(VALID_PERCENT);
  }

  public int getColorDepth() {
    return colorDepth;
  }

  /**
   * Negative values are ignored; any non-negative value is kept, including one validateColorDepth
   * would reject.
   */
  public void setColorDepth(int cd)  {
    if (cd >= 0) {
      colorDepth = cd;
      setValid(VALID_COLOR_DEPTH);
    }
  }

  public String getPublisherName() {
    return publisherName;
  }

  public void setPublisherName(String name) {
    setValid(VALID_PUBLISHER);
    publisherName = name;
  }

  public String getSSLEnabled() {
    return sslEnabled;
  }

  public void setSSLEnabled(String enabled) {
    setValid(VALID_SSLENABLED);
    sslEnabled = enabled;
  }

  public boolean getRemoteAccessEnabled() {
    return remoteAccessEnabled;
  }

  public void setRemoteAccessEnabled(boolean enabled) {
    setValid(VALID_REMOTEACCESSENABLED);
    remoteAccessEnabled = enabled;
  }

  private void setValid(int validitem) {
    validSettingsMask |= validitem;
  }
  /**
   * A null value is ignored and leaves the bit unset, unlike setters such as setPublisherName,
   * which store null and still mark the setting valid.
   */
  public void setSoundType(String st) {
    if (st != null) {
      setValid(VALID_SOUND);
      soundType = st;
    }
  }

  public String getSoundType() {
    return soundType;
  }

  public void setEncryptionLevel(String el) {
    if (el != null) {
      setValid(VALID_ENCRYPTION);
      encryptionLevel = el;
    }
  }

  public String getEncryptionLevel() {
    return encryptionLevel;
  }

  public void setVideoType(String vt) {
    if (vt != null) {
      setValid(VALID_VIDEO);
      videoType = vt;
    }
  }

  public String getVideoType() {
    return videoType;
  }

  public void setStartmenu(boolean inSM) {
    setValid(VALID_STARTMENU);
    placeInStartMenu = inSM;
  }

  public boolean getStartmenu() {
    return placeInStartMenu;
  }

  public void setStartmenuPath(String path) {
    setValid(VALID_STARTMENUPATH);
    startMenuPath = path;
  }

  public String getStartmenuPath() {
    return startMenuPath;
  }

  public void setStartmenuRoot(String root) {
    setValid(VALID_STARTMENUROOT);
    startMenuRoot = root;
  }

  public String getStartmenuRoot() {
    return startMenuRoot;
  }

  public void setRadeInitialApp(String ra) {
    setValid(VALID_RADEINITIALAPP);
    radeInitialApp = ra;
  }

  public String getRadeInitialApp() {
    return radeInitialApp;
  }

  public void setRadeExtraCmdLine(String ra) {
    setValid(VALID_RADEEXTRACMDLINE);
    radeExtraCmdLine = ra;
  }

  public String getRadeExtraCmdLine() {
    return radeExtraCmdLine;
  }

  public void setRadeRunSaferLevel(String rs) {
    setValid(VALID_RADERUNSAFERLEVEL);
    radeRunSaferLevel = rs;
  }

  public String getRadeRunSaferLevel() {
    return radeRunSaferLevel;
  }

  public void setDesktop(boolean onDesktop) {
    setValid(VALID_DESKTOP);
    placeOnDesktop = onDesktop;
  }

  public boolean getDesktop() {
    return placeOnDesktop;
  }

  public void setFolder(String fName) {
    setValid(VALID_FOLDER);
    folder = fName;
  }

  public String getFolder() {
    return folder;
  }

  public void setDescription(String desc) {
    setValid(VALID_DESCRIPTION);
    description = desc;
  }

  /**
   * Null and empty both read as "", so overlaySettings hands the receiver an empty string, never
   * null.
   */
  public String getDescription() {
    if ((description == null) || (description.length() == 0)) return "";
    else return description;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon i) {
    setValid(VALID_ICON);

    icon = i;
  }

  public Vector getIconData() {
    return iconData;
  }

  public void setIconData(Vector i) {
    setValid(VALID_ICON_DATA);
    iconData = i;
  }

  int getValidMask() {
    return validSettingsMask;
  }

  /**
   * Copies each setting whose bit is set in overlayer through this object's own setter, so this
   * object's mask gains the same bits and unmarked settings are left untouched. Values pass
   * through the overlayer's getters and this object's setters, so their filters still apply, as
   * with the percentage and the description.
   */
  public void overlaySettings(AppSettings overlayer) {
    int mask = overlayer.getValidMask();
    if ((mask & VALID_WINDOW_TYPE) != 0) setWindowType(overlayer.getWindowType());
    if ((mask & VALID_PERCENT) != 0) setWindowPercentage(overlayer.getWindowPercent());
    if ((mask & VALID_PIXELS) != 0) setWindowPixels(overlayer.getWindowWidth(),
        overlayer.getWindowHeight());
    if ((mask & VALID_COLOR_DEPTH) != 0) setColorDepth(overlayer.getColorDepth());
    if ((mask & VALID_SOUND) != 0) setSoundType(overlayer.getSoundType());
    if ((mask & VALID_VIDEO) != 0) setVideoType(overlayer.getVideoType());
    if ((mask & VALID_ENCRYPTION) != 0) setEncryptionLevel(overlayer.getEncryptionLevel());
    if ((mask & VALID_FOLDER) != 0) setFolder(overlayer.getFolder());
    if ((mask & VALID_SSLENABLED) != 0) setSSLEnabled(overlayer.getSSLEnabled());
    if ((mask & VALID_REMOTEACCESSENABLED) != 0) setRemoteAccessEnabled(overlayer.getRemoteAccessEnabled());
    if ((mask & VALID_PUBLISHER) != 0) setPublisherName(overlayer.getPublisherName());
    if ((mask & VALID_DESCRIPTION) != 0) setDescription(overlayer.getDescription());
    if ((mask & VALID_ICON) != 0) setIcon(overlayer.getIcon());
    if ((mask & VALID_ICON_DATA) != 0) setIconData(overlayer.getIconData());
    if ((mask & VALID_STARTMENU) != 0) setStartmenu(overlayer.getStartmenu());
    if ((mask & VALID_STARTMENUPATH) != 0) setStartmenuPath(overlayer.getStartmenuPath());
    if ((mask & VALID_STARTMENUROOT) != 0) setStartmenuRoot(overlayer.getStartmenuRoot());
    if ((mask & VALID_DESKTOP) != 0) setDesktop(overlayer.getDesktop());
    if ((mask & VALID_RADEINITIALAPP) != 0) setRadeInitialApp(overlayer.getRadeInitialApp());
    if ((mask & VALID_RADEEXTRACMDLINE) != 0) setRadeExtraCmdLine(overlayer.getRadeExtraCmdLine());
    if ((mask & VALID_RADERUNSAFERLEVEL) != 0) setRadeRunSaferLevel(overlayer.getRadeRunSaferLevel());
  }

  /**
   * Accepts the four window type names regardless of case; null or empty is rejected.
   */
  public static boolean validateWindowType(String s) {
    boolean valid = false;
    if ((s != null) && (s.length() > 0)) {
      if (s.equalsIgnoreCase("fullscreen")) valid = true;
      else if (s.equalsIgnoreCase("pixels")) valid = true;
      else if (s.equalsIgnoreCase("seamless")) valid = true;
      else if (s.equalsIgnoreCase("percent")) valid = true;
    }
    return valid;
  }

  public static boolean validateEncryptionLevel(String s) {
    boolean valid = false;
    if ((s != null) && (s.length() > 0)) {
      if(s.equalsIgnoreCase("basic")) valid = true;
      else if(s.equalsIgnoreCase("rc5-login")) valid = true;
      else if(s.equalsIgnoreCase("rc5-40")) valid = true;
      else if(s.equalsIgnoreCase("rc5-56")) valid = true;
      else if(s.equalsIgnoreCase("rc5-128")) valid = true;
    }
    return valid;
  }

  public static boolean validateSoundType(String s) {
    boolean valid = false;
    if ((s != null) && (s.length() > 0)) {
      if(s.equalsIgnoreCase("none")) valid = true;
      else if(s.equalsIgnoreCase("basic")) valid = true;
    }
    return valid;
  }

  /**
   * Accepts exactly one of the four COLOR_DEPTH codes, so a combined value such as 3 is rejected.
   */
  public static boolean validateColorDepth(int c) {
    boolean valid = false;
    switch(c) {
      case AppSettings.COLOR_DEPTH_16_COLORS:
      case AppSettings.COLOR_DEPTH_HIGH_COLOR:
      case AppSettings.COLOR_DEPTH_TRUE_COLOR:
      case AppSettings.COLOR_DEPTH_256_COLORS:
        valid = true;
        break;
      default:
        break;
    }
    return valid;
  }

  /**
   * Both dimension checks accept any value from 1 upwards.
   */
  public static boolean validateWindowHeight(int h) {
    boolean valid = false;
    if (h >= 1) valid = true;
    return valid;
  }

  public static boolean validateWindowWidth(int w) {
    boolean valid = false;
    if (w >= 1) valid = true;
    return valid;
  }

  /**
   * Inclusive range: 1 and 100 pass, 0 and 101 fail.
   */
  public static boolean validateWindowScale(int s) {
    boolean valid = false;
    if ((s >= 1) && (s <= 100)) valid = true;
    return valid;
  }

}
