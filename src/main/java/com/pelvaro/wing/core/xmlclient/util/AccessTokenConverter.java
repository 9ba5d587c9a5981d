/*
 * Converts between access tokens and protocol credential elements in both directions. It also
 * fills change-password requests and builds account identities from tokens. Outgoing conversion
 * picks a credential shape by token type and scrambles any password. Incoming conversion
 * unscrambles the password, normalises missing fields and hands off to the string-based factory
 * that both Credentials overloads share. The scramble and unscramble helpers must stay exact
 * inverses, since passwords written by one side are read back by the other.
 */
package com.pelvaro.wing.core.xmlclient.util;

import com.pelvaro.authentication.AccountIdentity;
import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.AllUserToken;
import com.pelvaro.authentication.tokens.GuestToken;
import com.pelvaro.authentication.tokens.NDSCredentials;
import com.pelvaro.authentication.tokens.PasswordBasedToken;
import com.pelvaro.authentication.tokens.UPNCredentials;
import com.pelvaro.authentication.tokens.UserDomainPasswordCredentials;
import com.pelvaro.authentication.tokens.WindowsToken;
import com.pelvaro.wing.core.xmlclient.transactions.NFuseDtd;
import com.pelvaro.wing.util.CitrixCodec;
import com.pelvaro.wing.util.Strings;
import com.pelvaro.xml.AdminProtocol.RequestChangePassword;
import com.pelvaro.xml.NFuseProtocol.Credentials;
import com.pelvaro.xml.NFuseProtocol.Domain;
import com.pelvaro.xml.NFuseProtocol.ID;
import com.pelvaro.xml.NFuseProtocol.Password;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AccessTokenConverter
{
	private AccessTokenConverter()
	{
		// empty - no cons
	}
	
	/**
	 * Defaults to not link-authenticated, with user and group SIDs included for Windows tokens and
	 * the password scrambled.
	 */
	public final static Credentials accessTokenToNFuseCredentials(AccessToken token)
	{
		return accessTokenToNFuseCredentials(token, false, true, true);
	}

	public final static Credentials accessTokenToNFuseCredentials(AccessToken token, boolean linkAuthenticated, boolean includeUserTokens)
	{
		return accessTokenToNFuseCredentials(token, linkAuthenticated, includeUserTokens, true);
	}
	
	/**
	 * The branch order decides the shape: an all-users token yields null and a guest gets an empty
	 * anonymous marker. NDS credentials are sent with name, tree and password even when
	 * linkAuthenticated is set, because that flag is only tested after them. Link authentication
	 * then overrides UPN, user/domain and Windows tokens. A null or unrecognised token matches no
	 * branch and produces an empty Credentials.
	 */
	public final static Credentials accessTokenToNFuseCredentials(AccessToken token, boolean linkAuthenticated, boolean includeUserTokens, boolean scrambleCredentials)
	{
		Credentials credentials = new Credentials();
		String password = null;

		if (token instanceof AllUserToken)
		{
			return null;
			
		} else if (token instanceof GuestToken)
		{
			credentials.AnonymousUser = "";
			
		} else if (token instanceof NDSCredentials)
		{
			NDSCredentials ndsCredentials = (NDSCredentials)token;
			credentials.UserName = ndsCredentials.getName();
			
			credentials.Domain = new Domain();
			credentials.Domain.type = NFuseDtd.Domain_type_NDS;
			credentials.Domain.Domain = ndsCredentials.getTree();
			
			password = ndsCredentials.getPassword();
			
		} else if (linkAuthenticated) 
		{
			credentials.LinkAuthenticated = "";
			
		} else if (token instanceof UPNCredentials)
		{
			UPNCredentials upnCredentials = (UPNCredentials)token;
			credentials.UserName = upnCredentials.getUPN();

			credentials.Domain = new Domain();
			credentials.Domain.type = NFuseDtd.Domain_type_NT;
			// The UPN string holds the whole name, so the domain element is sent with type
			// Domain_type_NT and an empty name.
			credentials.Domain.Domain = "";
			
			password = upnCredentials.getPassword();
		
		} else if (token instanceof UserDomainPasswordCredentials)
		{
			UserDomainPasswordCredentials userDomainCredentials = (UserDomainPasswordCredentials)token;
			credentials.UserName = userDomainCredentials.getUser();
			
			credentials.Domain = new Domain();
			credentials.Domain.type = NFuseDtd.Domain_type_NT;
			credentials.Domain.Domain = userDomainCredentials.getDomain();
			
			password = userDomainCredentials.getPassword();
			
		} else if (token instanceof WindowsToken) {
			
			credentials.ID = CreateIDElements((WindowsToken)token, includeUserTokens);
		}
		
		// The password element is attached only when scrambling is requested. With
		// scrambleCredentials false, no password is sent at all, even for password-carrying
		// tokens.
		if (scrambleCredentials)
		{
			if (password != null)
			{
				credentials.Password = new Password();
				credentials.Password.encoding = NFuseDtd.Password_encoding_ctx1;
				credentials.Password.Password = ctx1ScramblePassword(password);
			}
		} 

		return credentials;
	}
	
	/**
	 * An AnonymousUser element, or a request with no user name, password or domain, gives a guest
	 * token. Anything else is normalised before being passed to the string-based factory, which
	 * may still return null: missing domain and password become empty strings, a ctx1-encoded
	 * password is unscrambled, and any other encoding is taken as plain text.
	 */
	public static AccessToken credentialsToAccessToken(Credentials credentials)
	{
		AccessToken token = null;
		String domain = null;
		String domainType = null;
		String password = null;
		
		if (credentials.AnonymousUser != null)
		{
			// anonymous case
			token = new GuestToken();
		} 
		else 
		{	
			if ((credentials.UserName == null) && (credentials.Password == null))
			{
				if (credentials.Domain == null)
				{
					// anonymous case
					token = new GuestToken();
				}
			}
		
			if (token == null)
			{			
				domain = "";
				if (credentials.Domain != null)
				{			
					domainType = credentials.Domain.type;
					if (credentials.Domain.Domain != null)
					{
						domain = credentials.Domain.Domain;
					}
				}
				
				password = "";
				if ((credentials.Password != null) && (credentials.Password.Password != null))
				{
					if (NFuseDtd.Password_encoding_ctx1.equals(credentials.Password.encoding))
					{
						password = ctx1UnscramblePassword(credentials.Password.Password);
					}
					else
					{
						// this line is necessary because it's possible to send plaintext passwords
						// to the nfuse protocol
						password = credentials.Password.Password;
					}
				}
				
				token = credentialsToAccessToken(
					credentials.UserName, domain, password, domainType);
			}
		} 
		
		return token;
	}
	
	
	/**
	 * Same steps as the other Credentials overload, applied to this protocol's Credentials type; a
	 * change to one should be mirrored in the other.
	 */
	public static AccessToken credentialsToAccessToken(com.pelvaro.xml.PNAgentProtocol.Credentials credentials)
	{
		AccessToken token = null;
		String domain = null;
		String domainType = null;
		String password = null;
		
		if (credentials.AnonymousUser != null)
		{
			// anonymous case
			token = new GuestToken();
		}
		else
		{
			if ((credentials.UserName == null) && (credentials.Password == null))
			{
				if (credentials.Domain == null)
				{
					// anonymous case
					token = new GuestToken();
				}
			}
		
			if (token == null)
			{
				domain = "";
				if (credentials.Domain != null)
				{
					domainType = credentials.Domain.type;
					if (credentials.Domain.Domain != null)
					{
						domain = credentials.Domain.Domain;
					}
				}
				
				password = "";
				if ((credentials.Password != null) && (credentials.Password.Password != null))
				{
					if (NFuseDtd.Password_encoding_ctx1.equals(credentials.Password.encoding))
					{
						password = ctx1UnscramblePassword(credentials.Password.Password);
					}
					else
					{
						// this line is necessary because it's possible to send plaintext passwords
						// to the nfuse protocol
						password = credentials.Password.Password;
					}
				}
				
				token = credentialsToAccessToken(
					credentials.UserName, domain, password, domainType);
			}
		}
		
		return token;
	}
	
	public static AccessToken credentialsToAccessToken(
		String username, String domain, String password, String domainType)
	{
		AccessToken token = null;
		
		if (username == null)
			username = "";
		
		int bslash = username.indexOf("\\");
		// A backslash at index 0 is not treated as a separator, so the name is kept whole.
		if (bslash > 0)
		{
				
			domain = username.substring(0, bslash).trim();
			username = username.substring(bslash + 1).trim();
			if ((username.length() == 0) || (domain.length() == 0))
				return token;
		}

		if (username.indexOf("@") != -1)
		{
			if (username.startsWith("@") || username.endsWith("@"))
				return token;
				
			token = new UPNCredentials(username, password);
		} else if (NFuseDtd.Domain_type_NDS.equalsIgnoreCase(domainType))
		{
			token = new NDSCredentials(username, domain, password);
		} else
		{
			if (username.length() == 0)
			{
				// anonymous case
				token = null;
			} 
			else 
			{
				token = new UserDomainPasswordCredentials(
					username, domain, password);
			}
		}

		return token;
	}
				
	/**
	 * Returns false and leaves the request untouched for tokens that are not password-based. User
	 * name and domain come from the outgoing credentials, while the old password is read straight
	 * from the token, unscrambled.
	 */
	public final static boolean fillChangePasswordReq(AccessToken accessToken, RequestChangePassword changePasswordReq)
	{
		if (!(accessToken instanceof PasswordBasedToken))
			return false;
		
		Credentials fullCreds = accessTokenToNFuseCredentials(accessToken);
		// Cleared first so that a reused request cannot keep a domain from an earlier call.
		changePasswordReq.Domain = null;
		if (fullCreds.Domain != null) {
			changePasswordReq.Domain = new com.pelvaro.xml.AdminProtocol.Domain();
			changePasswordReq.Domain.Domain = fullCreds.Domain.Domain;
			changePasswordReq.Domain.type = fullCreds.Domain.type;
		}
		changePasswordReq.UserName = fullCreds.UserName;

		changePasswordReq.OldPassword = ((PasswordBasedToken)accessToken).getPassword();
		
		return true;
	}
		
	/**
	 * Turns the password into UTF-8 bytes, applies the codec's XOR step with a fixed byte, then
	 * the codec's text encoding. ctx1UnscramblePassword runs the same steps in reverse and must
	 * use the same byte.
	 */
	private static String ctx1ScramblePassword(String password)
	{
        byte[] secArray = null;
		try
		{
			secArray = password.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Not expected in practice, since every Java platform must support UTF-8.
			throw new RuntimeException("Unsupported UTF8 encoding");
		}
		
		byte xorWith = (byte)0xA5;

		return CitrixCodec.encodeAtoP(CitrixCodec.encodeXOR(secArray, xorWith));
	}
	
	private static String ctx1UnscramblePassword(String encodedAndXORed)
	{   
		byte unXorWith = (byte)0xA5;
		
		byte[] decodedBytes = CitrixCodec.decodeXOR(CitrixCodec.decodeAtoP(encodedAndXORed), unXorWith);
		
		return new String(decodedBytes, java.nio.charset.Charset.forName("UTF-8"));
	}
	
	/**
	 * Returns null for a null token or one without an identity. A guest maps to a fixed anonymous
	 * account with no authority or type. Any other identity is rebuilt with an empty or missing
	 * authority type replaced by Domain_type_NT.
	 */
	public static AccountIdentity getRadeAccountIdentity(AccessToken token)
	{
		AccountIdentity ai = null;
		
		if (token != null)
		{
			if (token instanceof GuestToken)
			{
				ai = new AccountIdentity("Anonymous", null, null);
			} else
			{
				ai = token.getAccountIdentity();
				
				if (ai != null)
				{
					String type = ai.getAuthorityType();
		
					if ((type == null) || "".equals(type))
						type = NFuseDtd.Domain_type_NT;
						
					ai = new AccountIdentity(ai.getAccount(""), ai.getAuthority(""), type);
				}
			}
		}
		
		return ai;
	}
	
	/**
	 * The Credentials_type_sam entry for the user identity always comes first. The user SID and
	 * then each group SID follow only when includeUserTokens is set.
	 */
	private static ID[] CreateIDElements(WindowsToken winToken, boolean includeUserTokens) {
		List idElements = new ArrayList();
		
		idElements.add(NewID(NFuseDtd.Credentials_type_sam, winToken.getUserIdentity()));
		if (includeUserTokens) {
			idElements.add(NewID(NFuseDtd.Credentials_type_sid, winToken.getUserSid()));
			String[] groupSids = winToken.getGroupSids();
			for(int i = 0; i < groupSids.length; i++) {
				idElements.add(NewID(NFuseDtd.Credentials_type_sid, groupSids[i]));
			}
		}
		
		return (ID[])idElements.toArray(new ID[0]);
	}
	
	private static ID NewID(String type, String id) {
		ID id_elem = new ID();
		id_elem.type = type;
		id_elem.ID = id;
		return id_elem;
	}

}
