package com.pelvaro.wing.core.mpssource;

/**
 * A capability an XML service reports, by its name on the wire (the names of
 * NFuseDtd.CapabilityId_* and "sid-enumeration").
 */
public enum MPSServiceCapabilityType {
    SEPARATE_CREDENTIALS_VALIDATION("separate-credentials-validation"),
    LAUNCH_REFERENCE("launch-reference"),
    INTEGRATED_AUTHENTICATION("integrated-authentication"),
    RADE_SESSION_PROXY("rade-session-proxy"),
    SID_ENUMERATION("sid-enumeration");

    private final String wireName;

    private MPSServiceCapabilityType(String wireName) {
        this.wireName = wireName;
    }

    /**
     * The name on the wire, e.g. "integrated-authentication".
     */
    public String toString() {
        return wireName;
    }

    /**
     * The capability with this wire name, or null for an unknown name (or null).
     */
    public static MPSServiceCapabilityType parse(String name) {
        MPSServiceCapabilityType[] all = values();
        for (int i = 0; i < all.length; i++) {
            if (all[i].wireName.equals(name)) {
                return all[i];
            }
        }
        return null;
    }
}
