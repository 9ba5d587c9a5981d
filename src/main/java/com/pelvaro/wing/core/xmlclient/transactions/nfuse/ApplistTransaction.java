/*
 * Builds an application-list request for the XML service and turns the replies into App objects.
 * Callers first configure the request through the setters and adders; TransactImpl requires a
 * server type, at least one client type and an access token. Callers then run TransactImpl and
 * read the results with getAppData and getNumBadApps. App names, desired attributes and icon specs
 * are kept in growable arrays with separate counters, and are trimmed to their counts when copied
 * into the request. For each reply, the app-type AppData entries merge Settings, ContentSettings,
 * icons and file types into an AppSettings, which is applied to a new App.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.WindowsToken;
import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.Icon32Bpp;
import com.pelvaro.wing.Icon4Bpp;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.NFuseDtd;
import com.pelvaro.wing.core.xmlclient.types.App;
import com.pelvaro.wing.core.xmlclient.types.AppSettings;
import com.pelvaro.wing.core.xmlclient.types.InternalException;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.AccessTokenConverter;
import com.pelvaro.wing.core.xmlclient.util.NameValueTargetTriplet;
import com.pelvaro.wing.types.FileType;
import com.pelvaro.wing.util.CitrixCodec;
import com.pelvaro.xml.NFuseProtocol.AppData;
import com.pelvaro.xml.NFuseProtocol.AppDataSet;
import com.pelvaro.xml.NFuseProtocol.ClientAddress;
import com.pelvaro.xml.NFuseProtocol.ClientCookie;
import com.pelvaro.xml.NFuseProtocol.ContentSettings;
import com.pelvaro.xml.NFuseProtocol.DesiredIconData;
import com.pelvaro.xml.NFuseProtocol.Details;
import com.pelvaro.xml.NFuseProtocol.IconData;
import com.pelvaro.xml.NFuseProtocol.RequestAppData;
import com.pelvaro.xml.NFuseProtocol.ResponseAppData;
import com.pelvaro.xml.NFuseProtocol.ResponseError;
import com.pelvaro.xml.NFuseProtocol.Scope;
import com.pelvaro.xml.NFuseProtocol.Settings;
import com.pelvaro.xml.rt.XmlMessage;

import java.util.Vector;

public class ApplistTransaction extends AccessConditionTransaction {
  /**
   * Counts app-type AppData entries whose InName is null or empty; these are skipped rather than
   * added to appDataList, and the count is never reset, so repeated TransactImpl calls keep adding
   * to it.
   */
  int numBadApps = 0;

  /**
   * Receives one App per accepted AppData entry; created in the constructor, appended to by every
   * TransactImpl call and returned directly by getAppData.
   */
  Vector appDataList = null;

  private AccessToken accessToken;

  /**
   * Growable buffer whose used part is the first numDesiredAttributes entries; slots beyond that
   * may be null.
   */
  private String[] desiredAttributes;

  private int numDesiredAttributes;

  /**
   * Growable buffer whose used part is the first numAppNames entries; slots beyond that may be
   * null.
   */
  private String[] appNames;

  private int numAppNames;

  private String serverType;

  /**
   * Kept exactly sized with no separate counter; TransactImpl requires at least one entry.
   */
  private String[] clientTypes;

  private String CRC;

  private String clientName;

  private String clientAddress;

  private String clientAddressType;

  /**
   * Growable buffer of icon specs, used up to numDesiredIconData; created with five slots by the
   * first addDesiredIconData call.
   */
  private DesiredIconData[] desiredIconDataArray;

  private int numDesiredIconData;

  public ApplistTransaction(final IOConfig ioconfig, final AccessToken token, final MPSService source)
      throws WireException {
    super(ioconfig, source);
    // The token is used both to build the request credentials and as the token passed to
    // sendAndReceiveXmlMessage.
    this.accessToken = token;
    // put this here just so we're sure it's created...
    appDataList = new Vector();
  }

  /**
   * Adds a desired attribute
   */
  public void addDesiredAttribute(final String attribute) {
    // A null or zero-length buffer, including one left by setDesiredAttributes with an empty
    // array, is replaced by a fresh 32-slot array before appending.
    if (null == this.desiredAttributes || 0 == this.desiredAttributes.length)
      this.desiredAttributes = new String[32];

    // When the buffer is full its capacity doubles, e.g. the 33rd attribute copies 32 entries into
    // a 64-slot array.
    if (this.desiredAttributes.length == this.numDesiredAttributes) {
      final String[] temp = new String[this.numDesiredAttributes * 2];
      System.arraycopy(this.desiredAttributes, 0, temp, 0, this.numDesiredAttributes);
      this.desiredAttributes = temp;
    }

    this.desiredAttributes[this.numDesiredAttributes] = attribute;
    this.numDesiredAttributes++;
  }

  /**
   * Sets desiredAttributes
   */
  public void setDesiredAttributes(final String[] desiredAttributes) {
    this.desiredAttributes = desiredAttributes;
    // A caller-supplied array counts as fully used, so the next add appends after its last
    // element; a 3-element array grows to 6 slots.
    this.numDesiredAttributes = (null == desiredAttributes ? 0 : desiredAttributes.length);
  }

  /**
   * Add a desired icon data
   */
  public void addDesiredIconData(final String size, final String bpp, final String format) {
    // Starts with five slots and doubles when full, so the sixth spec moves everything into a
    // 10-slot array.
    if (null == this.desiredIconDataArray)
      this.desiredIconDataArray = new DesiredIconData[5];

    if (this.desiredIconDataArray.length == this.numDesiredIconData) {
      final DesiredIconData[] temp = new DesiredIconData[this.numDesiredIconData * 2];
      System.arraycopy(this.desiredIconDataArray, 0, temp, 0, this.numDesiredIconData);
      this.desiredIconDataArray = temp;
    }

    // Each call adds a new spec built from the three strings as given; identical specs are not
    // merged.
    final DesiredIconData iconData = new DesiredIconData();

    iconData.size = size;
    iconData.bpp = bpp;
    iconData.format = format;

    this.desiredIconDataArray[this.numDesiredIconData] = iconData;
    this.numDesiredIconData++;
  }

  /**
   * setClientName
   */
  public void setClientName(final String name) {
    this.clientName = name;
  }

  /**
   * setClientAddress
   */
  public void setClientAddress(final String address) {
    this.clientAddress = address;
  }

  /**
   * setClientAddressType
   */
  public void setClientAddressType(final String addressType) {
    this.clientAddressType = addressType;
  }

  /**
   * Sets CRC
   */
  public void setCRC(final String CRC) {
    this.CRC = CRC;
  }

  /**
   * Adds a desired appName
   */
  public void addAppName(final String appName) {
    if (null == this.appNames || 0 == this.appNames.length)
      this.appNames = new String[32];

    if (this.appNames.length == this.numAppNames) {
      final String[] temp = new String[this.numAppNames * 2];
      System.arraycopy(this.appNames, 0, temp, 0, this.numAppNames);
      this.appNames = temp;
    }

    this.appNames[this.numAppNames] = appName;
    this.numAppNames++;
  }

  /**
   * Sets appNames
   */
  public void setAppNames(final String[] appNames) {
    this.appNames = appNames;
    this.numAppNames = this.appNames.length;
  }

  /**
   * Sets appNames. This method performs expensive copy!
   */
  public void setAppNames(final Vector vec) {
    // A null or empty Vector leaves the current names unchanged; otherwise its elements are copied
    // into an array of exactly vec.size(), which then counts as fully used.
    if (null != vec && 0 < vec.size()) {
      final String[] temp = new String[vec.size()];
      vec.copyInto(temp);
      this.setAppNames(temp);
    }
  }

  /**
   * Sets serverType
   */
  public void setServerType(final String serverType) {
    this.serverType = serverType;
  }

  /**
   * Sets clientType
   */
  public void setClientType(final String clientType) {
    // Replaces any previous list with a single-entry list.
    this.clientTypes = new String[1];
    this.clientTypes[0] = clientType;
  }

  /**
   * Adds clientType
   */
  public void addClientType(final String clientType) {
    // Entries are compared with equals, so a type already present is ignored; otherwise the array
    // grows by exactly one slot.
    int size = (null == this.clientTypes ? 0 : this.clientTypes.length);

    for (int i = 0; i < size; i++) {
      if (this.clientTypes[i].equals(clientType)) {
        return;
      }
    }

    final String temp[] = new String[size + 1];
    if (size > 0)
      System.arraycopy(this.clientTypes, 0, temp, 0, size);
    temp[size] = clientType;

    this.clientTypes = temp;
  }

  /**
   * Sets the supported client types.
   * 
   * @param clientTypes -
   *          the list of supported client types.
   */
  public void setClientTypes(final String[] clientTypes) {
    this.clientTypes = clientTypes;
  }

  /**
   * Authentication Token
   */
  public void setAccessToken(final AccessToken token) {
    this.accessToken = token;
  }

  /**
   * Requests the application list from the XML service.
   */
  public void TransactImpl() throws TransactionStatusException, WireException {
    // Integrated authentication can mean one of several types of
    // credentials, so check which mechanism the XML service supports.

    if (this.accessToken instanceof WindowsToken)
      checkIntegratedAuthCapability(this.accessToken);

    // Creates the request
    final RequestAppData request = new RequestAppData();

    // Scope - traverse
    final Scope scope = new Scope();
    scope.traverse = NFuseDtd.Scope_traverse_subtree;
    request.Scope = scope;

    // ClientName
    request.ClientName = this.clientName;

    // ClientAddress and addresstype
    if (null != this.clientAddress && null != this.clientAddressType) {
      // The address element is sent only when both the address and its type are set; one without
      // the other is dropped.
      final ClientAddress clientAddress = new ClientAddress();
      clientAddress.ClientAddress = this.clientAddress;
      clientAddress.addresstype = this.clientAddressType;
      request.ClientAddress = clientAddress;
    }

    // AppName
    if (null != this.appNames) {
      // Buffers filled by addAppName usually have spare null slots, so only the first numAppNames
      // entries are copied, e.g. 3 names in a 32-slot buffer give a 3-element AppName array; an
      // exactly full array is sent as is.
      if (this.numAppNames != this.appNames.length) {
        String[] t = new String[this.numAppNames];
        System.arraycopy(this.appNames, 0, t, 0, this.numAppNames);
        request.AppName = t;
      } else
        request.AppName = this.appNames;
    }

    // DesiredDetails
    if (null != this.desiredAttributes) {
      // Same trimming as for app names: only the first numDesiredAttributes entries are sent.
      if (this.numDesiredAttributes != this.desiredAttributes.length) {
        String[] t = new String[this.numDesiredAttributes];
        System.arraycopy(this.desiredAttributes, 0, t, 0, this.numDesiredAttributes);
        request.DesiredDetails = t;
      } else
        request.DesiredDetails = this.desiredAttributes;
    }

    // DesiredIconData
    request.DesiredIconData = desiredIconDataArray;

    // ServerType
    if (this.serverType == null)
      throw new InternalException("InternalError");

    // The server type must have been set, otherwise InternalException is thrown before anything is
    // sent; it goes out as a one-element array.
    request.ServerType = new String[] { this.serverType };

    // CRC
    request.CRC = this.CRC;

    // ClientType
    if (this.clientTypes == null || this.clientTypes.length == 0)
      throw new InternalException("InternalError");

    request.ClientType = this.clientTypes;

    // Credentials
    if (this.accessToken != null) {
      // The credential conversion depends on the connection's integrated-authentication setting
      // and on whether the service accepts SID-only credentials; both are looked up on every call.
      boolean integratedAuth = getMPSService().getConnectionConfig().getIntegratedAuthentication();
      boolean isSidOnlyCredentialsAllowed = queryServiceRequiresSids(this.accessToken);
      request.Credentials = AccessTokenConverter.accessTokenToNFuseCredentials(this.accessToken, integratedAuth,
          isSidOnlyCredentialsAllowed);

      // SessionContext
      request.SessionContext = buildSessionContext(this.conditions, this.farmName, this.farmId, this.ageSessionId);
    } else
      throw new InternalException("InternalError");

    // A null access token was rejected above with InternalException, so a request only reaches
    // this send when it carries credentials and a session context.
    final XmlMessage[] responseArray = this.sendAndReceiveXmlMessage(request, this.accessToken);

    if (Trace.enabled("Network")) {
      Trace.trace(this, "TransactImpl: responseArray=" + responseArray + ", responseArray[0]=" + responseArray[0]);
    }

    // Iterate over responses until null is returned.
    for (int i = 0; responseArray[i] != null; i++) {
      // The loop stops at the first null entry, so the reply array must be null-terminated.
      // ResponseError entries go to handleResponseError and are skipped, and any other type that
      // is not ResponseAppData aborts with WireException.
      final XmlMessage thisResponse = responseArray[i];

      ResponseAppData response;
      if (thisResponse instanceof ResponseAppData) {
        response = (ResponseAppData) thisResponse;
      } else if (thisResponse instanceof ResponseError) {
        final ResponseError responseError = (ResponseError) thisResponse;
        handleResponseError(responseError.ErrorId, responseError.MPSError);
        continue;
      } else {
        throw new WireException("BadCharlotteSyntax");
      }

      // ErrorId
      if (response.ErrorId != null || response.MPSError != null) {
        // An app-data reply may itself carry ErrorId or MPSError; this is reported through
        // handleResponseError before its AppDataSet is read.
        handleResponseError(response.ErrorId, response.MPSError);
      }

      // AppDataSet
      if (response.AppDataSet != null) {
        for (int appDataSet_ix = 0, appDataSet_len = response.AppDataSet.length; appDataSet_ix < appDataSet_len; appDataSet_ix++) {
          final AppDataSet appDataSet = response.AppDataSet[appDataSet_ix];

          if (appDataSet != null && appDataSet.AppData != null) {
            // Client cookies and RadeLicenseType are read once per AppDataSet, so every App built
            // from this set shares the same cookie array and license type.
            NameValueTargetTriplet[] clientCookies = null;
            int length = appDataSet.AppData.length;

            if (appDataSet.ClientCookie != null) {
              final ClientCookie[] xmlCC = appDataSet.ClientCookie;
              clientCookies = new NameValueTargetTriplet[xmlCC.length];
              for (int idx_client = 0; idx_client < xmlCC.length; idx_client++)
                clientCookies[idx_client] = new NameValueTargetTriplet(xmlCC[idx_client].name,
                    xmlCC[idx_client].ClientCookie, xmlCC[idx_client].target);
            }

            final String radeLicenseType = appDataSet.RadeLicenseType;

            for (int appData_ix = 0; appData_ix < length; appData_ix++) {
              final AppData appData = appDataSet.AppData[appData_ix];

              if (appData != null) {
                // The list is recreated if it has been set to null since construction.
                if (null == this.appDataList)
                  this.appDataList = new Vector();

                // AppInfoSet
                if (appData.DataType == null || appData.DataType.value == null
                    || appData.DataType.value.equalsIgnoreCase(NFuseDtd.DataType_value_app)) {
                  final AppSettings finalSettings = new AppSettings();
                  FileType[] newFileTypes;
                  String clientStartURL;
                  final boolean[] flags;
                  final Details[] details;
                  final ContentSettings contentSettings;
                  // The display name prefers FName and falls back to InName.
                  final String name = (appData.FName == null ? appData.InName : appData.FName);
                  clientStartURL = null;
                  // The flags feed the App constructor in this order: disabled, desktop, then the
                  // minimum marks of sound, video and encryption; any flag the reply does not
                  // report stays false.
                  flags = new boolean[5];
                  newFileTypes = null;
                  details = appData.Details;

                  // Only the first Details element is read, and within it only the first Settings,
                  // ContentSettings and Icon entries.
                  if (details != null && details.length > 0 && details[0] != null) {
                    if (details[0].Settings != null) {
                      final Settings settings = details[0].Settings[0];
                      finalSettings.setFolder(settings.Folder);
                      finalSettings.setDescription(settings.Description);
                      flags[0] = settings.appisdisabled;
                      flags[1] = settings.appisdesktop;
                      finalSettings.setWindowType(settings.WinType);
                      finalSettings.setWindowPercentage(settings.WinScale);
                      finalSettings.setWindowPixels(settings.WinWidth, settings.WinHeight);
                      finalSettings.setColorDepth(settings.WinColor);
                      finalSettings.setPublisherName(settings.PublisherName);
                      finalSettings.setSSLEnabled(settings.SSLEnabled);
                      finalSettings.setRemoteAccessEnabled(settings.RemoteAccessEnabled);
                      finalSettings.setRadeInitialApp(settings.RadeInitialApp);
                      finalSettings.setRadeExtraCmdLine(settings.RadeExtraCmdLine);
                      finalSettings.setRadeRunSaferLevel(settings.RadeRunSaferLevel);

                      if (settings.SoundType != null) {
                        flags[2] = settings.SoundType.minimum;
                        finalSettings.setSoundType(settings.SoundType.SoundType);
                      }
                      if (settings.VideoType != null) {
                        flags[3] = settings.VideoType.minimum;
                        finalSettings.setVideoType(settings.VideoType.VideoType);
                      }
                      if (settings.Encryption != null) {
                        flags[4] = settings.Encryption.minimum;
                        finalSettings.setEncryptionLevel(settings.Encryption.Encryption);
                      }
                      if (settings.AppOnDesktop != null)
                        finalSettings.setDesktop(settings.AppOnDesktop.value);
                      if (settings.AppInStartmenu != null) {
                        finalSettings.setStartmenu(settings.AppInStartmenu.value);
                        finalSettings.setStartmenuPath(settings.AppInStartmenu.AppInStartmenu);
                        finalSettings.setStartmenuRoot(settings.AppInStartmenu.root);
                      }
                    }

                    // ContentSettings is applied after Settings, so when both are present its
                    // folder, description, disabled flag, remote-access and desktop or start-menu
                    // values overwrite those from Settings; it is also the only source of
                    // clientStartURL.
                    if (details[0].ContentSettings != null) {
                      contentSettings = details[0].ContentSettings[0];
                      finalSettings.setFolder(contentSettings.Folder);
                      finalSettings.setDescription(contentSettings.Description);
                      flags[0] = contentSettings.appisdisabled;
                      finalSettings.setRemoteAccessEnabled(contentSettings.RemoteAccessEnabled);

                      if (contentSettings.AppOnDesktop != null)
                        finalSettings.setDesktop(contentSettings.AppOnDesktop.value);
                      if (contentSettings.AppInStartmenu != null) {
                        finalSettings.setStartmenu(contentSettings.AppInStartmenu.value);
                        finalSettings.setStartmenuPath(contentSettings.AppInStartmenu.AppInStartmenu);
                        finalSettings.setStartmenuRoot(contentSettings.AppInStartmenu.root);
                      }
                      clientStartURL = contentSettings.ContentAddress;
                    }

                    if (details[0].Icon != null) {
                      // The Details icon is decoded with decodeAtoP and always treated as a 4 bpp
                      // icon of size 32.
                      final byte[] decodedIcon = CitrixCodec.decodeAtoP(details[0].Icon[0]);
                      finalSettings.setIcon(new Icon4Bpp(decodedIcon, 32));
                    }
                    if (details[0].FileType != null) {
                      newFileTypes = convertFileTypes(details[0].FileType);
                    }
                  }

                  final IconData[] icons = appData.IconData;
                  final Vector iconsList = new Vector();

                  if (icons != null && icons.length > 0) {
                    for (int idxIcon = 0; idxIcon < icons.length; idxIcon++) {
                      // Only raw-format entries at 4 or 32 bpp are base64-decoded. A 4 bpp icon is
                      // kept only at size 32, and a 32 bpp icon only at sizes 16, 32 and 48, so a
                      // 32 bpp icon of size 24 is decoded and then dropped.
                      if ((icons[idxIcon].bpp == 4 || icons[idxIcon].bpp == 32)
                          && NFuseDtd.IconFormat_raw.equalsIgnoreCase(icons[idxIcon].format)) {
                        final byte[] iconData = CitrixCodec.base64Decode(icons[idxIcon].IconData.toCharArray());
                        Object customIcon = null;

                        switch (icons[idxIcon].bpp) {
                        case 4:
                          if (32 == icons[idxIcon].size)
                            customIcon = new Icon4Bpp(iconData, icons[idxIcon].size);
                          break;

                        case 32:
                          // Only these sizes are supported
                          if (16 == icons[idxIcon].size || 32 == icons[idxIcon].size || 48 == icons[idxIcon].size)
                            customIcon = new Icon32Bpp(iconData, icons[idxIcon].size);
                          break;
                        default:
                          break;

                        }

                        if (null != customIcon)
                          iconsList.add(customIcon);
                      }
                    }
                  }

                  // The icon list is set even when it is empty.
                  finalSettings.setIconData(iconsList);

                  // An entry without an internal name gets no App and increments numBadApps
                  // instead.
                  if (appData.InName != null && appData.InName.length() > 0) {
                    final App app = new App(appData.InName, name, appData.SeqNo, flags[0], flags[1], flags[2],
                        flags[3], flags[4], clientStartURL, newFileTypes, clientCookies, appData.ServerType,
                        appData.ClientType, appData.RadeOfflineMode, radeLicenseType);

                    // The merged settings are applied to the new App before it is appended to
                    // appDataList.
                    app.applySettings(finalSettings);
                    this.appDataList.addElement(app);
                  } else {
                    this.numBadApps++;
                  }

                }
              }
            }

          }
        }
      }
    }
  }

  /**
   * Maps each protocol FileType to a wing FileType at the same index. isdefault and overwrite
   * become true only on a case-insensitive match with the NFuseDtd true values; any other string
   * gives false.
   */
  private static FileType[] convertFileTypes(final com.pelvaro.xml.NFuseProtocol.FileType[] ft) {
    final int len = ft.length;
    final FileType[] newFT = new FileType[len];

    for (int i = 0; i < len; i++) {
      boolean isDefaultBool = ft[i].isdefault.equalsIgnoreCase(NFuseDtd.FileType_isdefault_true);
      boolean isOverwriteBool = ft[i].overwrite.equalsIgnoreCase(NFuseDtd.FileType_overwrite_true);
      newFT[i] = new FileType(ft[i].name, isDefaultBool, isOverwriteBool, ft[i].Description, ft[i].Parameters,
          ft[i].FileExtension, ft[i].MimeType);
    }

    return newFT;
  }

  /**
   * Returns appData
   */
  public Vector getAppData() {
    // Returns the list itself, not a copy, so a later TransactImpl call on this object changes
    // what the caller holds.
    return this.appDataList;
  }

  /**
   * Number of app entries skipped for an empty internal name, summed over all TransactImpl calls.
   */
  public int getNumBadApps() {
    return numBadApps;
  }

}
