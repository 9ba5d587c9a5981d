/*
 * A small stand-in for the outside authentication library, written for this project from its
 * callers.
 */
package com.pelvaro.authentication.tokens;

import com.pelvaro.authentication.AccountIdentity;

/**
 * An already authenticated Windows user: the SAM name ("DOMAIN\\user" or "user"), the user's SID
 * and the SIDs of the user's groups.
 */
public class WindowsToken extends AccessToken {
    private String userIdentity;
    private String userSid;
    private String[] groupSids;

    public WindowsToken(String userIdentity, String userSid, String[] groupSids) {
        this.userIdentity = userIdentity;
        this.userSid = userSid;
        this.groupSids = groupSids;
    }

    /** The SAM name split at its backslash into account and domain. */
    public AccountIdentity getAccountIdentity() {
        if (userIdentity == null)
            return null;
        int bslash = userIdentity.indexOf('\\');
        if (bslash < 0)
            return new AccountIdentity(userIdentity, null, "NT");
        return new AccountIdentity(userIdentity.substring(bslash + 1),
                userIdentity.substring(0, bslash), "NT");
    }

    public String getUserIdentity() {
        return userIdentity;
    }

    public String getUserSid() {
        return userSid;
    }

    public String[] getGroupSids() {
        return groupSids;
    }
}
