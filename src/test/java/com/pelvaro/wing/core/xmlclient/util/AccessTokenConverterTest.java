/*
 * Converts authentication tokens to the XML Credentials element and back, for each kind: user with
 * domain and password, UPN, NDS, guest, all users and Windows identity. The reverse direction is
 * also fed hand-built NFuse and PNAgent credentials, to show which token each shape of UserName,
 * Domain and Password turns into.
 */
package com.pelvaro.wing.core.xmlclient.util;

import static org.junit.Assert.*;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.AllUserToken;
import com.pelvaro.authentication.tokens.GuestToken;
import com.pelvaro.authentication.tokens.NDSCredentials;
import com.pelvaro.authentication.tokens.UPNCredentials;
import com.pelvaro.authentication.tokens.UserDomainPasswordCredentials;
import com.pelvaro.authentication.tokens.WindowsToken;
import com.pelvaro.xml.NFuseProtocol.Credentials;
import com.pelvaro.xml.NFuseProtocol.ID;
import org.junit.Test;

public class AccessTokenConverterTest {

    @Test
    public void passwordTokensBecomeCredentialsAndComeBack() {
        Credentials c = AccessTokenConverter.accessTokenToNFuseCredentials(
                new UserDomainPasswordCredentials("alice", "CORP", "p\u00e4$$w\u00f6rd"));
        assertEquals("alice", c.UserName);
        assertEquals("NT", c.Domain.type);
        assertEquals("CORP", c.Domain.Domain);
        assertEquals("ctx1", c.Password.encoding);
        // The wire text is encoded, not the plain password.
        assertNotEquals("p\u00e4$$w\u00f6rd", c.Password.Password);
        UserDomainPasswordCredentials udp = (UserDomainPasswordCredentials) AccessTokenConverter.credentialsToAccessToken(c);
        assertEquals("alice", udp.getUser());
        assertEquals("CORP", udp.getDomain());
        assertEquals("p\u00e4$$w\u00f6rd", udp.getPassword());

        c = AccessTokenConverter.accessTokenToNFuseCredentials(new UPNCredentials("bob@corp.example", "pw1"));
        assertEquals("bob@corp.example", c.UserName);
        // A UPN goes out as type NT with an empty domain, and that shape comes back as a
        // UPNCredentials.
        assertEquals("NT", c.Domain.type);
        assertEquals("", c.Domain.Domain);
        UPNCredentials upn = (UPNCredentials) AccessTokenConverter.credentialsToAccessToken(c);
        assertEquals("bob@corp.example", upn.getUPN());
        assertEquals("pw1", upn.getPassword());

        c = AccessTokenConverter.accessTokenToNFuseCredentials(new NDSCredentials(".carol.ou", "TREE", "pw2"));
        assertEquals(".carol.ou", c.UserName);
        // For NDS the tree travels in the Domain element.
        assertEquals("NDS", c.Domain.type);
        assertEquals("TREE", c.Domain.Domain);
        NDSCredentials nds = (NDSCredentials) AccessTokenConverter.credentialsToAccessToken(c);
        assertEquals(".carol.ou", nds.getName());
        assertEquals("TREE", nds.getTree());
        assertEquals("pw2", nds.getPassword());
    }

    @Test
    public void guestAllUserWindowsAndLinkAuthenticated() {
        Credentials c = AccessTokenConverter.accessTokenToNFuseCredentials(new GuestToken());
        // A guest is sent as an empty AnonymousUser element with no user name, and credentials of
        // that shape read back as a guest.
        assertEquals("", c.AnonymousUser);
        assertNull(c.UserName);
        assertTrue(AccessTokenConverter.credentialsToAccessToken(c) instanceof GuestToken);

        // A token for all users produces no Credentials element at all.
        assertNull(AccessTokenConverter.accessTokenToNFuseCredentials(new AllUserToken()));

        WindowsToken win = new WindowsToken("CORP\\dave", "S-1-5-21-7", new String[] {"S-1-5-32-544", "S-1-1-0"});
        ID[] ids = AccessTokenConverter.accessTokenToNFuseCredentials(win).ID;
        // The IDs list the SAM name first, then the user SID, then each group SID in the token's
        // order.
        String[][] want = {{"SAM", "CORP\\dave"}, {"SID", "S-1-5-21-7"}, {"SID", "S-1-5-32-544"}, {"SID", "S-1-1-0"}};
        assertEquals(want.length, ids.length);
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i][0], ids[i].type);
            assertEquals(want[i][1], ids[i].ID);
        }
        // With both flags false, only the SAM entry is written.
        ids = AccessTokenConverter.accessTokenToNFuseCredentials(win, false, false).ID;
        assertEquals(1, ids.length);
        assertEquals("SAM", ids[0].type);
        assertEquals("CORP\\dave", ids[0].ID);

        c = AccessTokenConverter.accessTokenToNFuseCredentials(
                new UserDomainPasswordCredentials("alice", "CORP", "pw"), true, true);
        // With both flags true on a password token, only an empty LinkAuthenticated element is
        // written, and the name and password are left out.
        assertEquals("", c.LinkAuthenticated);
        assertNull(c.UserName);
        assertNull(c.Password);
    }

    @Test
    public void nfuseAndPnAgentCredentialsBecomeTokens() {
        Credentials c = new Credentials();
        // A name with a backslash is split into domain and user, and a password with no encoding
        // is taken as plain text.
        c.UserName = "CORP\\erin";
        c.Password = new com.pelvaro.xml.NFuseProtocol.Password();
        c.Password.Password = "plain";
        UserDomainPasswordCredentials udp = (UserDomainPasswordCredentials) AccessTokenConverter.credentialsToAccessToken(c);
        assertEquals("erin", udp.getUser());
        assertEquals("CORP", udp.getDomain());
        assertEquals("plain", udp.getPassword());
        // Credentials with nothing set become a guest.
        assertTrue(AccessTokenConverter.credentialsToAccessToken(new Credentials()) instanceof GuestToken);

        // The ctx1 text of a PNAgent request is the one the NFuse conversion writes.
        String ctx1 = AccessTokenConverter.accessTokenToNFuseCredentials(
                new UserDomainPasswordCredentials("x", "y", "s3cret")).Password.Password;
        com.pelvaro.xml.PNAgentProtocol.Credentials p = new com.pelvaro.xml.PNAgentProtocol.Credentials();
        p.UserName = "frank@corp.example";
        p.Password = new com.pelvaro.xml.PNAgentProtocol.Password();
        p.Password.encoding = "ctx1";
        p.Password.Password = ctx1;
        // PNAgent credentials decode the same ctx1 text back to the plain password; this name,
        // with no Domain element, gives a UPN.
        UPNCredentials upn = (UPNCredentials) AccessTokenConverter.credentialsToAccessToken(p);
        assertEquals("frank@corp.example", upn.getUPN());
        assertEquals("s3cret", upn.getPassword());

        // The same object is reused, so the ctx1 password set above stays in place for the next
        // two cases.
        p.UserName = "CORP\\frank";
        udp = (UserDomainPasswordCredentials) AccessTokenConverter.credentialsToAccessToken(p);
        assertEquals("frank", udp.getUser());
        assertEquals("CORP", udp.getDomain());
        assertEquals("s3cret", udp.getPassword());

        p.UserName = ".frank.ou";
        // An NDS Domain element turns the same credentials into NDS credentials, with the tree
        // taken from the domain text.
        p.Domain = new com.pelvaro.xml.PNAgentProtocol.Domain();
        p.Domain.type = "NDS";
        p.Domain.Domain = "TREE";
        NDSCredentials nds = (NDSCredentials) AccessTokenConverter.credentialsToAccessToken(p);
        assertEquals(".frank.ou", nds.getName());
        assertEquals("TREE", nds.getTree());

        // A fresh object, so only the empty AnonymousUser is set.
        p = new com.pelvaro.xml.PNAgentProtocol.Credentials();
        p.AnonymousUser = "";
        AccessToken guest = AccessTokenConverter.credentialsToAccessToken(p);
        assertTrue(guest instanceof GuestToken);
    }
}
