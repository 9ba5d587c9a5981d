/*
 * Holds the protocol's fixed string tokens and a version number as compile-time constants, grouped
 * by a prefix that names the field they belong to. Because each is a static final primitive or
 * String set from a literal, the compiler copies the value into every class that uses it, so
 * changing one means recompiling those classes. The ErrorId group is the set that
 * ErrorResponsePacket matches ignoring case, and the same token text often recurs under different
 * prefixes.
 */
package com.pelvaro.wing.core.xmlclient.transactions;

public class NFuseDtd {
    /**
     * Major and minor parts of version 5.0, kept as ints rather than as one string.
     */
    public static final int currentVersionMajor        = 5;
    public static final int currentVersionMinor        = 0;

    /**
     * Address type tokens are lower-case and hyphenated; the Java name swaps each hyphen for an
     * underscore, so Addresstype_dot_port holds dot-port.
     */
    public static final String Addresstype_no_change   = "no-change";
    public static final String Addresstype_dot         = "dot";
    public static final String Addresstype_dns         = "dns";
    public static final String Addresstype_dot_port    = "dot-port";
    public static final String Addresstype_dns_port    = "dns-port";
    public static final String Addresstype_port        = "port";
    public static final String Addresstype_uri         = "uri";

    /**
     * Boolean-valued fields are held as the words true and false, not as Java booleans; the same
     * two strings repeat under many prefixes below.
     */
    public static final String AppOnDesktop_value_true  = "true";
    public static final String AppOnDesktop_value_false = "false";

    public static final String AppInStartmenu_value_true  = "true";
    public static final String AppInStartmenu_value_false = "false";

    /**
     * Capability identifiers, spelled as lower-case hyphenated tokens.
     */
    public static final String CapabilityId_separate_credentials_validation = "separate-credentials-validation";
    public static final String CapabilityId_launch_reference = "launch-reference";
    public static final String CapabilityId_integrated_authentication = "integrated-authentication";
    public static final String CapabilityId_rade_session_proxy = "rade-session-proxy";

    /**
     * A single asterisk used as a wildcard token.
     */
    public static final String CGPAddress_wildcard     = "*";

    /**
     * ClientType_all, ServerType_all and DesiredDetails_all all hold all, and viewsoft is both a
     * client type and a server type; only the prefix tells them apart.
     */
    public static final String ClientType_ica30        = "ica30";
    public static final String ClientType_rade         = "rade";
    public static final String ClientType_rdp          = "rdp";
    public static final String ClientType_viewsoft     = "viewsoft";
    public static final String ClientType_content      = "content";
    public static final String ClientType_all          = "all";

    /**
     * ConnectionType_ssl is lower-case ssl while Encryption_SSL below is upper-case SSL, so a
     * case-sensitive comparison treats them as different.
     */
    public static final String ConnectionType_tcp      = "tcp";
    public static final String ConnectionType_ssl      = "ssl";
    public static final String ConnectionType_socks    = "socks";
    public static final String ConnectionType_http_tunnel    = "http-tunnel";

    /**
     * Credential types are upper-case, unlike most tokens here.
     */
    public static final String Credentials_type_upn    = "UPN";
    public static final String Credentials_type_sam    = "SAM";
    public static final String Credentials_type_sid    = "SID";

    /**
     * DataType_value_app and AppDataType_app both hold app but sit under different prefixes.
     */
    public static final String DataType_value_app      = "app";
    public static final String DataType_value_server   = "server";

    public static final String AppDataType_app         = "app";
    public static final String AppDataType_session     = "session";

    /**
     * Detail tokens; all is one of the allowed values here too.
     */
    public static final String DesiredDetails_defaults = "defaults";
    public static final String DesiredDetails_icon = "icon";
    public static final String DesiredDetails_accessList = "access-list";
    public static final String DesiredDetails_fileType = "file-type";
    public static final String DesiredDetails_radeOfflineMode = "rade-offline-mode";
    public static final String DesiredDetails_all = "all";


    /**
     * Domain types are upper-case as well.
     */
    public static final String Domain_type_NT          = "NT";
    public static final String Domain_type_NDS         = "NDS";
    public static final String Domain_type_UNIX        = "UNIX";

    /**
     * Encryption tokens; Encryption_basic shares its text with SoundType_basic and
     * VideoType_basic, and the minimum pair is another true/false set.
     */
    public static final String Encryption_basic        = "basic";
    public static final String Encryption_rc5_login    = "rc5-login";
    public static final String Encryption_rc5_40       = "rc5-40";
    public static final String Encryption_rc5_56       = "rc5-56";
    public static final String Encryption_rc5_128      = "rc5-128";
    public static final String Encryption_SSL    = "SSL";
    public static final String Encryption_minimum_true = "true";
    public static final String Encryption_minimum_false= "false";

    /**
     * All 27 identifiers have a branch in ErrorResponsePacket.handleError; a new identifier needs
     * its own branch there, or it is reported as the generic other error with the identifier as
     * its parameter.
     */
    public static final String ErrorId_failed_credentials      = "failed-credentials";
    public static final String ErrorId_no_server               = "no-server";
    public static final String ErrorId_must_change_credentials = "must-change-credentials";
    public static final String ErrorId_expired_credentials     = "expired-credentials";
    public static final String ErrorId_account_locked_out      = "account-locked-out";
    public static final String ErrorId_invalid_logon_hours     = "invalid-logon-hours";
    public static final String ErrorId_account_disabled        = "account-disabled";
    public static final String ErrorId_version_mismatch        = "version-mismatch";
    public static final String ErrorId_bad_request             = "bad-request";
    public static final String ErrorId_no_alt_address          = "no-alt-address";
    public static final String ErrorId_parser_error            = "parser-error";
    public static final String ErrorId_unspecified             = "unspecified";
    public static final String ErrorId_host_unreachable        = "host-unreachable";
    public static final String ErrorId_ticketing_disabled      = "ticketing-disabled";
    public static final String ErrorId_not_trusted             = "not-trusted";
    public static final String ErrorId_not_licensed            = "not-licensed";
    public static final String ErrorId_disallowed              = "disallowed";
    public static final String ErrorId_mfserver_overloaded     = "mfserver-overloaded";
    public static final String ErrorId_service_unavailable     = "service-unavailable";
    public static final String ErrorId_retry_required          = "retry-required";
    public static final String ErrorId_active_session_limit_reached     = "active-session-limit-reached";
    public static final String ErrorId_unsupported_address_type = "unsupported-address-type";
    public static final String ErrorId_no_available_workstation = "no-available-workstation";
    public static final String ErrorId_connection_refused		= "connection-refused";
    public static final String ErrorId_sid_enumeration_denied	= "sid-enumeration-denied";
    public static final String ErrorId_sid_enumeration_failed	= "sid-enumeration-failed";
    public static final String ErrorId_workstation_in_maintenance = "workstation-in-maintenance";

    public static final String IconFormat_raw       = "raw";

    /**
     * The MPSError check in ErrorResponsePacket only requires a non-empty type and does not
     * compare it with these values.
     */
    public static final String MPSError_type_IMA    = "IMA";
    public static final String MPSError_type_MFU    = "MFU";

    public static final String Flags_alt_addr       = "alt-addr";
    public static final String Flags_no_load_bias   = "no-load-bias";

    /**
     * Password encoding tokens, all lower-case.
     */
    public static final String Password_encoding_cleartext = "cleartext";
    public static final String Password_encoding_ctx1      = "ctx1";
    public static final String Password_encoding_rsa56     = "rsa56";
    public static final String Password_encoding_rsa128    = "rsa128";

    /**
     * Settings flags reuse the true/false strings.
     */
    public static final String Settings_appisdisabled_true             = "true";
    public static final String Settings_appisdisabled_false            = "false";
    public static final String Settings_appisdesktop_true           = "true";
    public static final String Settings_appisdesktop_false           = "false";

    /**
     * File type flags: two more true/false pairs.
     */
    public static final String FileType_isdefault_true     = "true";
    public static final String FileType_isdefault_false    = "false";
    public static final String FileType_overwrite_true     = "true";
    public static final String FileType_overwrite_false    = "false";

    /**
     * Traversal scope tokens; onelevel has no hyphen, unlike most multi-word tokens here.
     */
    public static final String Scope_traverse_onelevel = "onelevel";
    public static final String Scope_traverse_subtree  = "subtree";

    /**
     * Server type tokens, ending with the shared all.
     */
    public static final String ServerType_win32        = "win32";
    public static final String ServerType_videoframe   = "videoframe";
    public static final String ServerType_x            = "x";
    public static final String ServerType_java         = "java";
    public static final String ServerType_viewsoft     = "viewsoft";
    public static final String ServerType_all          = "all";

    public static final String ShowPasswordExpiryWarning_value_true  = "true";
    public static final String ShowPasswordExpiryWarning_value_false = "false";

    /**
     * SoundType, VideoType and RadeOfflineMode each include none, and each of the first two
     * carries its own minimum true/false pair.
     */
    public static final String SoundType_none = "none";
    public static final String SoundType_basic = "basic";
    public static final String SoundType_minimum_true = "true";
    public static final String SoundType_minimum_false = "false";

    public static final String VideoType_none = "none";
    public static final String VideoType_basic = "basic";
    public static final String VideoType_minimum_true = "true";
    public static final String VideoType_minimum_false = "false";

    /**
     * Window type tokens, all single lower-case words.
     */
    public static final String WinType_pixels = "pixels";
    public static final String WinType_percent = "percent";
    public static final String WinType_seamless = "seamless";
    public static final String WinType_fullscreen = "fullscreen";

    public static final String RadeOfflineMode_none = "none";
    public static final String RadeOfflineMode_immediate = "immediate";
    public static final String RadeOfflineMode_launch = "launch";

    /**
     * License types add streaming with a hyphen, so online becomes online-streaming.
     */
    public static final String RadeLicenseType_online = "online";
    public static final String RadeLicenseType_offline = "offline";
    public static final String RadeLicenseType_online_streaming = "online-streaming";
    public static final String RadeLicenseType_offline_streaming = "offline-streaming";
}
