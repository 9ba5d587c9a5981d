/*
 * Part of the stand-in XML service, a small server written for this project: the answers to the
 * NFuse protocol requests (/scripts/wpnbr.dll), worked out from the farm. Written from what the
 * library's transactions send and read (transactions/nfuse/*).
 */
package com.pelvaro.stubs.xmlservice;

import com.pelvaro.wing.core.xmlclient.transactions.NFuseDtd;
import com.pelvaro.wing.util.CitrixCodec;
import com.pelvaro.xml.NFuseProtocol.AppData;
import com.pelvaro.xml.NFuseProtocol.AppDataSet;
import com.pelvaro.xml.NFuseProtocol.AppInStartmenu;
import com.pelvaro.xml.NFuseProtocol.AppOnDesktop;
import com.pelvaro.xml.NFuseProtocol.CGPAddress;
import com.pelvaro.xml.NFuseProtocol.CapabilityId;
import com.pelvaro.xml.NFuseProtocol.ClientCookie;
import com.pelvaro.xml.NFuseProtocol.ContentSettings;
import com.pelvaro.xml.NFuseProtocol.Credentials;
import com.pelvaro.xml.NFuseProtocol.DataType;
import com.pelvaro.xml.NFuseProtocol.DesiredIconData;
import com.pelvaro.xml.NFuseProtocol.Details;
import com.pelvaro.xml.NFuseProtocol.Encryption;
import com.pelvaro.xml.NFuseProtocol.FileType;
import com.pelvaro.xml.NFuseProtocol.HostId;
import com.pelvaro.xml.NFuseProtocol.ID;
import com.pelvaro.xml.NFuseProtocol.IconData;
import com.pelvaro.xml.NFuseProtocol.Password;
import com.pelvaro.xml.NFuseProtocol.RequestAddress;
import com.pelvaro.xml.NFuseProtocol.RequestAppData;
import com.pelvaro.xml.NFuseProtocol.RequestCapabilities;
import com.pelvaro.xml.NFuseProtocol.RequestDisconnectUserSessions;
import com.pelvaro.xml.NFuseProtocol.RequestLaunchRef;
import com.pelvaro.xml.NFuseProtocol.RequestLogoffUserSessions;
import com.pelvaro.xml.NFuseProtocol.RequestReconnectSessionData;
import com.pelvaro.xml.NFuseProtocol.RequestTicket;
import com.pelvaro.xml.NFuseProtocol.RequestValidateCredentials;
import com.pelvaro.xml.NFuseProtocol.ResponseAddress;
import com.pelvaro.xml.NFuseProtocol.ResponseAppData;
import com.pelvaro.xml.NFuseProtocol.ResponseCapabilities;
import com.pelvaro.xml.NFuseProtocol.ResponseDisconnectUserSessions;
import com.pelvaro.xml.NFuseProtocol.ResponseError;
import com.pelvaro.xml.NFuseProtocol.ResponseLaunchRef;
import com.pelvaro.xml.NFuseProtocol.ResponseLogoffUserSessions;
import com.pelvaro.xml.NFuseProtocol.ResponseReconnectSessionData;
import com.pelvaro.xml.NFuseProtocol.ResponseTicket;
import com.pelvaro.xml.NFuseProtocol.ResponseValidateCredentials;
import com.pelvaro.xml.NFuseProtocol.SSLRelayAddress;
import com.pelvaro.xml.NFuseProtocol.ServerAddress;
import com.pelvaro.xml.NFuseProtocol.SessionName;
import com.pelvaro.xml.NFuseProtocol.Settings;
import com.pelvaro.xml.NFuseProtocol.SoundType;
import com.pelvaro.xml.NFuseProtocol.VideoType;
import com.pelvaro.xml.rt.XmlMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Answers one NFuse request. Icons are generated: the app's colour (its "icon" attribute, RGB hex)
 * inside a black frame one pixel wide; 32 bpp as B, G, R, A bytes a pixel, 4 bpp as two pixels a
 * byte (high half first) with the colour as index 8 + (R &gt;= 0x80 ? 4 : 0) + (G &gt;= 0x80 ? 2 : 0)
 * + (B &gt;= 0x80 ? 1 : 0) and the frame as index 0; rows top to bottom.
 */
class NFuseService {

	/** Whom a request's credentials name, or why they are refused. */
	private static class Caller {
		/** Null for the anonymous caller. */
		Farm.User user;
		List<String> sids = new ArrayList<String>();
		String errorId;

		String key() {
			return (user == null) ? Farm.GUEST : user.key();
		}
	}

	private final Farm farm;
	private final XmlServiceStub service;

	NFuseService(Farm farm, XmlServiceStub service) {
		this.farm = farm;
		this.service = service;
	}

	XmlMessage answer(XmlMessage request) {
		synchronized (farm) {
			if (request instanceof RequestValidateCredentials) {
				return validate((RequestValidateCredentials) request);
			} else if (request instanceof RequestCapabilities) {
				return capabilities();
			} else if (request instanceof RequestAppData) {
				return appData((RequestAppData) request);
			} else if (request instanceof RequestAddress) {
				return address((RequestAddress) request);
			} else if (request instanceof RequestTicket) {
				return ticket((RequestTicket) request);
			} else if (request instanceof RequestLaunchRef) {
				return launchRef((RequestLaunchRef) request);
			} else if (request instanceof RequestReconnectSessionData) {
				RequestReconnectSessionData r = (RequestReconnectSessionData) request;
				return reconnect(r);
			} else if (request instanceof RequestDisconnectUserSessions) {
				RequestDisconnectUserSessions r = (RequestDisconnectUserSessions) request;
				ResponseDisconnectUserSessions resp = new ResponseDisconnectUserSessions();
				Caller who = caller(r.Credentials, true);
				resp.ErrorId = who.errorId;
				if (who.errorId == null) {
					for (Farm.Session s : sessions(who, r.ClientName, r.DeviceId, r.ServerType, r.ClientType)) {
						// Disconnecting here only sets the state of the session record in the
						// farm, so a later reconnect request lists it. The real XML service
						// disconnects the live session on its host.
						s.state = "disconnected";
					}
				}
				return resp;
			} else if (request instanceof RequestLogoffUserSessions) {
				RequestLogoffUserSessions r = (RequestLogoffUserSessions) request;
				ResponseLogoffUserSessions resp = new ResponseLogoffUserSessions();
				Caller who = caller(r.Credentials, true);
				resp.ErrorId = who.errorId;
				if (who.errorId == null && who.user != null) {
					// Log-off here only drops the matching session records from the user's list in
					// the farm. The real XML service ends the sessions on their hosts.
					who.user.sessions.removeAll(sessions(who, r.ClientName, r.DeviceId, r.ServerType, r.ClientType));
				}
				return resp;
			}
			return error(request == null ? NFuseDtd.ErrorId_parser_error : NFuseDtd.ErrorId_bad_request);
		}
	}

	static ResponseError error(String errorId) {
		ResponseError e = new ResponseError();
		e.ErrorId = errorId;
		return e;
	}

	// ---- the requests

	private XmlMessage validate(RequestValidateCredentials r) {
		ResponseValidateCredentials resp = new ResponseValidateCredentials();
		Caller who = caller(r.Credentials, true);
		if (who.errorId != null) {
			resp.ErrorId = who.errorId;
		} else if (who.user != null) {
			// The days until expiry are a fixed per-user value from the farm. The real XML service
			// works them out from the account's password age in the directory.
			resp.DaysUntilPasswordExpiry = who.user.daysUntilExpiry;
			resp.ShowPasswordExpiryWarning = who.user.daysUntilExpiry <= farm.policyNumber("expiryWarningDays");
		}
		return resp;
	}

	private XmlMessage capabilities() {
		ResponseCapabilities resp = new ResponseCapabilities();
		resp.CapabilityId = new CapabilityId[farm.capabilities.size()];
		for (int i = 0; i < resp.CapabilityId.length; i++) {
			resp.CapabilityId[i] = new CapabilityId();
			resp.CapabilityId[i].CapabilityId = farm.capabilities.get(i);
		}
		return resp;
	}

	private XmlMessage appData(RequestAppData r) {
		ResponseAppData resp = new ResponseAppData();
		Caller who = caller(r.Credentials, true);
		if (who.errorId != null) {
			resp.ErrorId = who.errorId;
			return resp;
		}
		List<AppData> list = new ArrayList<AppData>();
		for (Farm.App app : farm.apps) {
			if (mayUse(who, app) && typesMatch(app, r.ServerType, r.ClientType)
					&& (r.AppName == null || containsIgnoreCase(r.AppName, app.name))) {
				list.add(appData(app, r.DesiredDetails, r.DesiredIconData));
			}
		}
		AppDataSet set = new AppDataSet();
		set.AppData = list.toArray(new AppData[list.size()]);
		set.ClientCookie = new ClientCookie[farm.cookies.size()];
		for (int i = 0; i < set.ClientCookie.length; i++) {
			Map<String, String> c = farm.cookies.get(i);
			set.ClientCookie[i] = new ClientCookie();
			set.ClientCookie[i].name = c.get("name");
			set.ClientCookie[i].target = c.get("target");
			set.ClientCookie[i].ClientCookie = c.get("value");
		}
		resp.AppDataSet = new AppDataSet[] {set};
		return resp;
	}

	private XmlMessage address(RequestAddress r) {
		ResponseAddress resp = new ResponseAddress();
		Caller who = caller(r.Credentials, true);
		if (who.errorId != null) {
			resp.ErrorId = who.errorId;
			return resp;
		}
		String type = (r.ServerAddress == null || r.ServerAddress.addresstype == null)
				? NFuseDtd.Addresstype_dot : r.ServerAddress.addresstype;
		Farm.Server server = null;
		String appName = null;
		if (r.Name != null && r.Name.SessionName != null) {
			// session redirect: the host of the caller's named session
			SessionName sn = r.Name.SessionName;
			Farm.Session s = session(who, sn.HostId, sn.SessionId);
			if (s != null) {
				server = farm.servers.get(s.server);
				appName = s.app;
			}
		} else {
			Farm.App app = (r.Name == null || r.Name.AppName == null) ? null : farm.app(r.Name.AppName);
			if (app != null && mayUse(who, app)) {
				appName = app.name;
				Farm.Tag reserved = (r.RetryKey == null) ? null : farm.retryKeys.remove(r.RetryKey);
				if (reserved != null && reserved.owner.equals(who.key()) && reserved.app.equals(app.name)) {
					server = farm.servers.get(reserved.server);
				} else {
					server = leastLoaded(app, true);
					if (server == null && leastLoaded(app, false) != null) {
						// all full: the caller is to come back with the key, which then gets a place
						String key = service.fresh();
						farm.retryKeys.put(key, new Farm.Tag(who.key(), app.name, leastLoaded(app, false).name));
						resp.ErrorId = NFuseDtd.ErrorId_retry_required;
						resp.RetryKey = key;
						resp.RetryDelayHint = farm.policyNumber("retryDelayHint");
						resp.RetryReason = farm.policy.get("retryReason");
						return resp;
					}
				}
				if (server != null) {
					server.load++;
				}
			}
		}
		if (server == null) {
			resp.ErrorId = NFuseDtd.ErrorId_no_server;
			return resp;
		}
		String text = address(server, type);
		if (text == null) {
			resp.ErrorId = NFuseDtd.ErrorId_unsupported_address_type;
			return resp;
		}
		resp.ServerAddress = new ServerAddress();
		resp.ServerAddress.addresstype = type.equals(NFuseDtd.Addresstype_no_change) ? NFuseDtd.Addresstype_dot : type;
		resp.ServerAddress.ServerAddress = text;
		if (server.attrs.get("sslRelay") != null) {
			resp.SSLRelayAddress = new SSLRelayAddress();
			resp.SSLRelayAddress.addresstype = server.attrs.get("sslRelayType");
			resp.SSLRelayAddress.SSLRelayAddress = server.attrs.get("sslRelay");
		}
		if (server.attrs.get("cgp") != null) {
			resp.CGPAddress = new CGPAddress();
			resp.CGPAddress.addresstype = server.attrs.get("cgpType");
			resp.CGPAddress.CGPAddress = server.attrs.get("cgp");
		}
		resp.TicketTag = service.fresh();
		farm.tags.put(resp.TicketTag, new Farm.Tag(who.key(), appName, server.name));
		return resp;
	}

	private XmlMessage ticket(RequestTicket r) {
		ResponseTicket resp = new ResponseTicket();
		Caller who = caller(r.Credentials, true);
		if (who.errorId != null) {
			resp.ErrorId = who.errorId;
			return resp;
		}
		Farm.Tag tag = (r.TicketTag == null) ? null : farm.tags.get(r.TicketTag);
		if (tag == null || !tag.owner.equals(who.key())
				|| (r.LaunchRef != null && !farm.launchRefs.containsKey(r.LaunchRef))) {
			return error(NFuseDtd.ErrorId_unspecified);
		}
		// The ticket is a fresh string that is never stored, so no host can redeem it. The real
		// XML service issues a ticket that the server checks when the session logs on.
		resp.Ticket = service.fresh();
		return resp;
	}

	private XmlMessage launchRef(RequestLaunchRef r) {
		ResponseLaunchRef resp = new ResponseLaunchRef();
		// The credentials name the user without a password; an all-user caller sends none.
		Caller who = (r.Credentials == null) ? null : caller(r.Credentials, false);
		if (who != null && who.errorId != null) {
			resp.ErrorId = who.errorId;
			return resp;
		}
		Farm.Tag tag = (r.TicketTag == null) ? null : farm.tags.get(r.TicketTag);
		if (tag == null || (who != null && !tag.owner.equals(who.key()))) {
			return error(NFuseDtd.ErrorId_unspecified);
		}
		resp.LaunchRef = service.fresh();
		farm.launchRefs.put(resp.LaunchRef, tag);
		return resp;
	}

	private XmlMessage reconnect(RequestReconnectSessionData r) {
		ResponseReconnectSessionData resp = new ResponseReconnectSessionData();
		Caller who = caller(r.Credentials, true);
		if (who.errorId != null) {
			resp.ErrorId = who.errorId;
			return resp;
		}
		String[] wanted = (r.SessionType == null) ? new String[] {"disconnected"} : r.SessionType;
		List<AppData> list = new ArrayList<AppData>();
		for (Farm.Session s : sessions(who, r.ClientName, r.DeviceId, r.ServerType, r.ClientType)) {
			if (containsIgnoreCase(wanted, s.state)) {
				AppData d = new AppData();
				d.type = NFuseDtd.AppDataType_session;
				d.InName = s.app;
				d.HostId = new HostId();
				d.HostId.type = "name";
				d.HostId.HostId = s.server;
				d.SessionId = s.id;
				Farm.App app = farm.app(s.app);
				d.ServerType = (app == null) ? null : app.attr("serverType");
				list.add(d);
			}
		}
		AppDataSet set = new AppDataSet();
		set.AppData = list.toArray(new AppData[list.size()]);
		resp.AppDataSet = new AppDataSet[] {set};
		return resp;
	}

	// ---- credentials

	/**
	 * The caller the credentials name. No credentials, or AnonymousUser, is the guest; ID elements
	 * are trusted (the SAM name picks the user, SIDs given replace the farm's); otherwise user name,
	 * domain and password (ctx1 or clear text), the password checked when passwordNeeded or sent.
	 */
	private Caller caller(Credentials c, boolean passwordNeeded) {
		Caller who = new Caller();
		if (c == null || c.AnonymousUser != null) {
			if (!farm.guestAllowed) {
				who.errorId = NFuseDtd.ErrorId_failed_credentials;
			}
			return who;
		}
		Farm.User user;
		if (c.ID != null && c.ID.length > 0) {
			String sam = null;
			for (ID id : c.ID) {
				if (NFuseDtd.Credentials_type_sam.equalsIgnoreCase(id.type)) {
					sam = id.ID;
				} else if (NFuseDtd.Credentials_type_sid.equalsIgnoreCase(id.type)) {
					who.sids.add(id.ID);
				}
			}
			user = findUser(farm, sam, null);
		} else if (c.LinkAuthenticated != null) {
			// nothing vouches for a link here
			user = null;
		} else {
			String domain = (c.Domain == null) ? null : c.Domain.Domain;
			user = findUser(farm, c.UserName, domain);
			if (user == null && !passwordNeeded && c.Password == null && "Anonymous".equals(c.UserName)
					&& farm.guestAllowed) {
				return who; // the account a guest's RADE credentials name
			}
			if (user != null && (passwordNeeded || c.Password != null)) {
				String password = password(c.Password);
				// The password is compared as plain text with the copy held in the farm. The real
				// XML service has the domain check the credentials.
				if (password == null || !password.equals(user.password)) {
					user = null;
				}
			}
		}
		if (user == null) {
			who.errorId = NFuseDtd.ErrorId_failed_credentials;
			return who;
		}
		who.user = user;
		if (who.sids.isEmpty()) {
			who.sids.add(user.sid);
			who.sids.addAll(user.groups);
		}
		who.errorId = stateError(user.state);
		return who;
	}

	static String stateError(String state) {
		if ("locked".equals(state)) {
			return NFuseDtd.ErrorId_account_locked_out;
		} else if ("disabled".equals(state)) {
			return NFuseDtd.ErrorId_account_disabled;
		} else if ("must-change".equals(state)) {
			return NFuseDtd.ErrorId_must_change_credentials;
		} else if ("expired".equals(state)) {
			return NFuseDtd.ErrorId_expired_credentials;
		}
		return null;
	}

	/** The clear text of a password element: ctx1 is A-P text of the UTF-8 bytes XOR 0xA5. */
	private static String password(Password p) {
		if (p == null || p.Password == null) {
			return null;
		} else if (NFuseDtd.Password_encoding_ctx1.equals(p.encoding)) {
			byte[] bytes = CitrixCodec.decodeXOR(CitrixCodec.decodeAtoP(p.Password), (byte) 0xA5);
			return new String(bytes, StandardCharsets.UTF_8);
		} else if (p.encoding == null || NFuseDtd.Password_encoding_cleartext.equals(p.encoding)) {
			return p.Password;
		}
		return null;
	}

	/** "DOMAIN\name", "name@upn-suffix" or name and domain (an empty domain matches any). */
	static Farm.User findUser(Farm farm, String name, String domain) {
		if (name == null) {
			return null;
		}
		int bslash = name.indexOf('\\');
		if (bslash >= 0) {
			domain = name.substring(0, bslash);
			name = name.substring(bslash + 1);
		}
		for (Farm.User u : farm.users) {
			if (name.indexOf('@') >= 0 ? name.equalsIgnoreCase(u.upn)
					: (name.equalsIgnoreCase(u.name)
						&& (domain == null || domain.length() == 0 || domain.equalsIgnoreCase(u.domain)))) {
				return u;
			}
		}
		return null;
	}

	// ---- apps, servers, sessions

	private static boolean mayUse(Caller who, Farm.App app) {
		if (who.user == null) {
			return "true".equals(app.attr("anonymous"));
		}
		if (containsIgnoreCase(app.users, who.user.domain + "\\" + who.user.name)) {
			return true;
		}
		for (String sid : who.sids) {
			if (containsIgnoreCase(app.groups, sid)) {
				return true;
			}
		}
		return false;
	}

	private static boolean typesMatch(Farm.App app, String[] serverTypes, String[] clientTypes) {
		if (serverTypes != null && serverTypes.length > 0
				&& !containsIgnoreCase(serverTypes, NFuseDtd.ServerType_all)
				&& !containsIgnoreCase(serverTypes, app.attr("serverType"))) {
			return false;
		}
		if (clientTypes == null || clientTypes.length == 0
				|| containsIgnoreCase(clientTypes, NFuseDtd.ClientType_all)) {
			return true;
		}
		for (String t : app.clientTypes) {
			if (containsIgnoreCase(clientTypes, t)) {
				return true;
			}
		}
		return false;
	}

	/** The app's server with the lowest load; with roomOnly, among those below capacity only. */
	private Farm.Server leastLoaded(Farm.App app, boolean roomOnly) {
		Farm.Server best = null;
		for (String name : app.servers) {
			Farm.Server s = farm.servers.get(name);
			if (s != null && (!roomOnly || s.load < s.capacity) && (best == null || s.load < best.load)) {
				best = s;
			}
		}
		return best;
	}

	/** The server's address in the address type asked for, or null for a type not served. */
	private static String address(Farm.Server s, String type) {
		if (type.equals(NFuseDtd.Addresstype_dns)) {
			return s.dns;
		} else if (type.equals(NFuseDtd.Addresstype_dot) || type.equals(NFuseDtd.Addresstype_no_change)) {
			return s.ip;
		} else if (type.equals(NFuseDtd.Addresstype_dns_port)) {
			return s.dns + ":" + s.port;
		} else if (type.equals(NFuseDtd.Addresstype_dot_port)) {
			return s.ip + ":" + s.port;
		} else if (type.equals(NFuseDtd.Addresstype_port)) {
			return s.port;
		}
		return null;
	}

	private static Farm.Session session(Caller who, HostId hostId, String sessionId) {
		if (who.user == null || hostId == null || sessionId == null) {
			return null;
		}
		for (Farm.Session s : who.user.sessions) {
			if (s.server.equalsIgnoreCase(hostId.HostId) && s.id.equals(sessionId)) {
				return s;
			}
		}
		return null;
	}

	/** The caller's sessions from that client (by name, else by device id) of the types asked. */
	private List<Farm.Session> sessions(Caller who, String clientName, String deviceId, String[] serverTypes,
			String[] clientTypes) {
		List<Farm.Session> list = new ArrayList<Farm.Session>();
		if (who.user == null) {
			return list;
		}
		for (Farm.Session s : who.user.sessions) {
			if (clientName != null && clientName.length() > 0) {
				if (!clientName.equalsIgnoreCase(s.client)) {
					continue;
				}
			} else if (deviceId != null && deviceId.length() > 0 && !deviceId.equals(s.device)) {
				continue;
			}
			Farm.App app = farm.app(s.app);
			if (app == null || typesMatch(app, serverTypes, clientTypes)) {
				list.add(s);
			}
		}
		return list;
	}

	// ---- app data

	private static AppData appData(Farm.App app, String[] desiredDetails, DesiredIconData[] desiredIcons) {
		AppData d = new AppData();
		d.type = NFuseDtd.AppDataType_app;
		d.DataType = new DataType();
		d.DataType.value = NFuseDtd.DataType_value_app;
		d.InName = app.name;
		d.FName = app.attr("title");
		d.SeqNo = app.seqNo;
		d.ServerType = app.attr("serverType");
		d.ClientType = app.clientTypes.toArray(new String[app.clientTypes.size()]);
		if (desiredDetails != null && desiredDetails.length > 0) {
			boolean all = containsIgnoreCase(desiredDetails, NFuseDtd.DesiredDetails_all);
			Details det = new Details();
			if (all || containsIgnoreCase(desiredDetails, NFuseDtd.DesiredDetails_defaults)) {
				if (app.attr("contentAddress") != null) {
					det.ContentSettings = new ContentSettings[] {contentSettings(app)};
				} else {
					det.Settings = new Settings[] {settings(app)};
				}
			}
			if (all || containsIgnoreCase(desiredDetails, NFuseDtd.DesiredDetails_icon)) {
				det.Icon = new String[] {atoP(icon(app, 32, 4))};
			}
			if ((all || containsIgnoreCase(desiredDetails, NFuseDtd.DesiredDetails_fileType))
					&& !app.fileTypes.isEmpty()) {
				det.FileType = fileTypes(app);
			}
			d.Details = new Details[] {det};
		}
		if (desiredIcons != null) {
			List<IconData> icons = new ArrayList<IconData>();
			for (DesiredIconData want : desiredIcons) {
				IconData icon = iconData(app, want);
				if (icon != null) {
					icons.add(icon);
				}
			}
			d.IconData = icons.toArray(new IconData[icons.size()]);
		}
		return d;
	}

	private static Settings settings(Farm.App app) {
		Settings s = new Settings();
		s.appisdisabled = "true".equals(app.attr("disabled"));
		s.Folder = app.attr("folder");
		s.Description = app.attr("description");
		s.WinType = app.attr("winType");
		s.WinScale = Farm.number(app.attr("winScale"));
		s.WinWidth = Farm.number(app.attr("winWidth"));
		s.WinHeight = Farm.number(app.attr("winHeight"));
		s.WinColor = Farm.number(app.attr("winColor"));
		s.PublisherName = app.attr("publisher");
		s.RemoteAccessEnabled = true;
		if (app.attr("sound") != null) {
			s.SoundType = new SoundType();
			s.SoundType.SoundType = app.attr("sound");
			s.SoundType.minimum = "true".equals(app.attr("soundMinimum"));
		}
		if (app.attr("video") != null) {
			s.VideoType = new VideoType();
			s.VideoType.VideoType = app.attr("video");
			s.VideoType.minimum = "true".equals(app.attr("videoMinimum"));
		}
		if (app.attr("encryption") != null) {
			s.Encryption = new Encryption();
			s.Encryption.Encryption = app.attr("encryption");
			s.Encryption.minimum = "true".equals(app.attr("encryptionMinimum"));
		}
		s.AppOnDesktop = onDesktop(app);
		s.AppInStartmenu = inStartMenu(app);
		return s;
	}

	private static ContentSettings contentSettings(Farm.App app) {
		ContentSettings s = new ContentSettings();
		s.appisdisabled = "true".equals(app.attr("disabled"));
		s.Folder = app.attr("folder");
		s.Description = app.attr("description");
		s.RemoteAccessEnabled = true;
		s.AppOnDesktop = onDesktop(app);
		s.AppInStartmenu = inStartMenu(app);
		s.ContentAddress = app.attr("contentAddress");
		return s;
	}

	private static AppOnDesktop onDesktop(Farm.App app) {
		if (app.attr("desktop") == null) {
			return null;
		}
		AppOnDesktop d = new AppOnDesktop();
		d.value = "true".equals(app.attr("desktop"));
		return d;
	}

	private static AppInStartmenu inStartMenu(Farm.App app) {
		if (app.attr("startMenu") == null) {
			return null;
		}
		AppInStartmenu m = new AppInStartmenu();
		m.value = true;
		m.root = app.attr("startMenuRoot");
		m.AppInStartmenu = app.attr("startMenu");
		return m;
	}

	private static FileType[] fileTypes(Farm.App app) {
		FileType[] list = new FileType[app.fileTypes.size()];
		for (int i = 0; i < list.length; i++) {
			Map<String, String> ft = app.fileTypes.get(i);
			list[i] = new FileType();
			list[i].name = ft.get("name");
			list[i].isdefault = "true".equals(ft.get("default")) ? "true" : "false";
			list[i].overwrite = "true".equals(ft.get("overwrite")) ? "true" : "false";
			list[i].Description = ft.get("description");
			list[i].Parameters = ft.get("parameters");
			List<String> ext = Farm.words(ft.get("extensions"));
			List<String> mime = Farm.words(ft.get("mimeTypes"));
			list[i].FileExtension = ext.isEmpty() ? null : ext.toArray(new String[ext.size()]);
			list[i].MimeType = mime.isEmpty() ? null : mime.toArray(new String[mime.size()]);
		}
		return list;
	}

	/** A raw icon as asked for: 4 bpp at 32 pixels, or 32 bpp at 16, 32 or 48; else null. */
	private static IconData iconData(Farm.App app, DesiredIconData want) {
		int size;
		int bpp;
		try {
			size = Integer.parseInt(want.size);
			bpp = Integer.parseInt(want.bpp);
		} catch (NumberFormatException e) {
			return null;
		}
		if (want.format != null && !NFuseDtd.IconFormat_raw.equalsIgnoreCase(want.format)) {
			return null;
		}
		if (!(bpp == 4 && size == 32) && !(bpp == 32 && (size == 16 || size == 32 || size == 48))) {
			return null;
		}
		IconData icon = new IconData();
		icon.size = size;
		icon.bpp = bpp;
		icon.format = NFuseDtd.IconFormat_raw;
		icon.IconData = Base64.getEncoder().encodeToString(icon(app, size, bpp));
		return icon;
	}

	static byte[] icon(Farm.App app, int size, int bpp) {
		// The icon is drawn from a single colour attribute, with mid-grey when the attribute is
		// absent. The real XML service sends the published application's own icon image.
		int rgb = Integer.parseInt(app.attr("icon") == null ? "808080" : app.attr("icon"), 16);
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		byte[] data = new byte[size * size * bpp / 8];
		int index = 8 + (r >= 0x80 ? 4 : 0) + (g >= 0x80 ? 2 : 0) + (b >= 0x80 ? 1 : 0);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				boolean frame = x == 0 || y == 0 || x == size - 1 || y == size - 1;
				int p = y * size + x;
				if (bpp == 32) {
					data[p * 4] = (byte) (frame ? 0 : b);
					data[p * 4 + 1] = (byte) (frame ? 0 : g);
					data[p * 4 + 2] = (byte) (frame ? 0 : r);
					data[p * 4 + 3] = (byte) 0xFF;
				} else if (!frame) {
					data[p / 2] |= (byte) ((p % 2 == 0) ? index << 4 : index);
				}
			}
		}
		return data;
	}

	/** Each byte as two letters 'A'..'P', high half first. */
	private static String atoP(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append((char) ('A' + ((data[i] >> 4) & 0x0F))).append((char) ('A' + (data[i] & 0x0F)));
		}
		return sb.toString();
	}

	private static boolean containsIgnoreCase(String[] list, String s) {
		return s != null && containsIgnoreCase(Arrays.asList(list), s);
	}

	private static boolean containsIgnoreCase(List<String> list, String s) {
		for (String t : list) {
			if (t != null && t.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}
}
