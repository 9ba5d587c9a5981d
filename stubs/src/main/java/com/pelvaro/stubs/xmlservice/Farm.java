/*
 * Part of the stand-in XML service, a small server written for this project: the farm it serves
 * (users, published applications, servers, sessions, capabilities, configuration chunks), read
 * from a plain XML data file (stubs/farm.xml) with the JDK's DOM parser, and what the service
 * remembers while it runs (ticket tags, launch references, retry keys, registered components).
 * Changes stay in memory; the file is never written.
 */
package com.pelvaro.stubs.xmlservice;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The farm. Every public member is for callers that want to look at what the service did (tests);
 * the service changes it only while holding the farm's lock.
 */
public class Farm {

	/** A user account. */
	public static class User {
		final String name;
		final String domain;
		final String upn;
		final String sid;
		final List<String> groups;
		final List<Session> sessions = new CopyOnWriteArrayList<Session>();
		volatile String password;
		volatile String state;
		volatile int daysUntilExpiry;

		User(Element e) {
			name = e.getAttribute("name");
			domain = e.getAttribute("domain");
			upn = e.getAttribute("upn");
			sid = e.getAttribute("sid");
			groups = words(e.getAttribute("groups"));
			password = e.getAttribute("password");
			state = e.getAttribute("state");
			daysUntilExpiry = number(e.getAttribute("daysUntilExpiry"));
		}

		public String getName() {
			return name;
		}

		public String getDomain() {
			return domain;
		}

		public String getPassword() {
			return password;
		}

		/** ok, locked, disabled, must-change or expired. */
		public String getState() {
			return state;
		}

		public List<Session> getSessions() {
			return new ArrayList<Session>(sessions);
		}

		/** "DOMAIN\name", the key the service files ticket tags under. */
		String key() {
			return (domain + "\\" + name).toLowerCase();
		}
	}

	/** A session of a user on a server (its host id, of type "name"). */
	public static class Session {
		final String app;
		final String server;
		final String id;
		final String client;
		final String device;
		volatile String state;

		Session(Element e) {
			app = e.getAttribute("app");
			server = e.getAttribute("server");
			id = e.getAttribute("id");
			client = e.getAttribute("client");
			device = e.getAttribute("device");
			state = e.getAttribute("state");
		}

		public String getId() {
			return id;
		}

		/** active or disconnected. */
		public String getState() {
			return state;
		}
	}

	/** A server applications run on. */
	public static class Server {
		final String name;
		final String dns;
		final String ip;
		final String port;
		final int capacity;
		final Map<String, String> attrs;
		volatile int load;

		Server(Element e) {
			name = e.getAttribute("name");
			dns = e.getAttribute("dns");
			ip = e.getAttribute("ip");
			port = e.getAttribute("port");
			capacity = number(e.getAttribute("capacity"));
			load = number(e.getAttribute("load"));
			attrs = attributes(e);
		}

		public int getLoad() {
			return load;
		}
	}

	/** A published application; its settings are the data file's attributes. */
	static class App {
		final String name;
		final List<String> clientTypes;
		final List<String> servers;
		final List<String> users;
		final List<String> groups;
		final Map<String, String> attrs;
		final List<Map<String, String>> fileTypes = new ArrayList<Map<String, String>>();
		final int seqNo;

		App(Element e, int seqNo) {
			name = e.getAttribute("name");
			clientTypes = words(e.getAttribute("clientTypes"));
			servers = words(e.getAttribute("servers"));
			users = words(e.getAttribute("users"));
			groups = words(e.getAttribute("groups"));
			attrs = attributes(e);
			for (Element ft : children(e, "fileType")) {
				fileTypes.add(attributes(ft));
			}
			this.seqNo = seqNo;
		}

		/** The attribute's value, or null when the data file leaves it out or empty. */
		String attr(String key) {
			String v = attrs.get(key);
			return (v == null || v.length() == 0) ? null : v;
		}
	}

	/** A component registered through the configuration protocol. */
	public static class Component {
		final String id;
		final String version;
		final Map<String, String> regInfo;

		Component(String id, String version, Map<String, String> regInfo) {
			this.id = id;
			this.version = version;
			this.regInfo = Collections.unmodifiableMap(regInfo);
		}

		public String getVersion() {
			return version;
		}

		/** The name/value pairs it registered with. */
		public Map<String, String> getRegInfo() {
			return regInfo;
		}
	}

	/** What a ticket tag was issued for: the caller's key (or GUEST), the app and the server. */
	static class Tag {
		final String owner;
		final String app;
		final String server;

		Tag(String owner, String app, String server) {
			this.owner = owner;
			this.app = app;
			this.server = server;
		}
	}

	/** The owner key of the anonymous caller. */
	static final String GUEST = "*guest*";

	final boolean guestAllowed;
	final List<String> capabilities = new ArrayList<String>();
	final Map<String, String> policy;
	final List<Map<String, String>> cookies = new ArrayList<Map<String, String>>();
	final Map<String, Server> servers = new LinkedHashMap<String, Server>();
	final List<User> users = new ArrayList<User>();
	final List<App> apps = new ArrayList<App>();
	final Map<String, String> chunks = new LinkedHashMap<String, String>();

	final Map<String, Tag> tags = new HashMap<String, Tag>();
	final Map<String, Tag> launchRefs = new HashMap<String, Tag>();
	final Map<String, Tag> retryKeys = new HashMap<String, Tag>();
	final Map<String, Component> components = new HashMap<String, Component>();

	Farm(File file) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			Document doc = f.newDocumentBuilder().parse(file);
			root = doc.getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot read the farm " + file + ": " + e, e);
		}
		guestAllowed = "true".equals(root.getAttribute("guestAllowed"));
		for (Element e : children(root, "capability")) {
			capabilities.add(e.getTextContent().trim());
		}
		List<Element> p = children(root, "policy");
		policy = p.isEmpty() ? new HashMap<String, String>() : attributes(p.get(0));
		for (Element e : children(root, "cookie")) {
			Map<String, String> c = attributes(e);
			c.put("value", e.getTextContent());
			cookies.add(c);
		}
		for (Element e : children(root, "server")) {
			Server s = new Server(e);
			servers.put(s.name, s);
		}
		for (Element e : children(root, "user")) {
			User u = new User(e);
			for (Element s : children(e, "session")) {
				u.sessions.add(new Session(s));
			}
			users.add(u);
		}
		for (Element e : children(root, "app")) {
			apps.add(new App(e, apps.size() + 1));
		}
		for (Element e : children(root, "chunk")) {
			chunks.put(e.getAttribute("id"), e.getTextContent());
		}
	}

	/** The user of this name, ignoring case, or null. */
	public synchronized User getUser(String name) {
		for (User u : users) {
			if (u.name.equalsIgnoreCase(name)) {
				return u;
			}
		}
		return null;
	}

	public synchronized Server getServer(String name) {
		return servers.get(name);
	}

	/** The registered component of this instance id, or null. */
	public synchronized Component getComponent(String instanceId) {
		return components.get(instanceId);
	}

	App app(String name) {
		for (App a : apps) {
			if (a.name.length() > 0 && a.name.equalsIgnoreCase(name)) {
				return a;
			}
		}
		return null;
	}

	int policyNumber(String key) {
		return number(policy.get(key));
	}

	// ---- data file helpers

	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(((Element) n).getTagName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	static Map<String, String> attributes(Element e) {
		Map<String, String> map = new HashMap<String, String>();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return map;
	}

	static List<String> words(String s) {
		String t = (s == null) ? "" : s.trim();
		return t.length() == 0 ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(t.split("\\s+")));
	}

	static int number(String s) {
		return (s == null || s.trim().length() == 0) ? 0 : Integer.parseInt(s.trim());
	}
}
