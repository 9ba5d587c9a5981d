package com.pelvaro.wing.core.xmlclient.util;

import com.pelvaro.wi.util.Trace;

import java.net.MalformedURLException;

public class URL
{
	private static final String TRANSPORT_HOST_SEPARATOR = "://";
	
	private String transport;
	private String host;
	private int    port;
	private String path;
	
	public URL(String url) throws MalformedURLException
	{
		if (url == null || url.length() == 0)
			throw new MalformedURLException (url);
			
		int ix = url.indexOf(TRANSPORT_HOST_SEPARATOR);

		if (ix <= 0)
			throw new MalformedURLException(url);
	
		transport = url.substring(0, ix);
		
		final int hostStart = ix + TRANSPORT_HOST_SEPARATOR.length();
		
		ix = url.indexOf("/", hostStart);
		if (ix == -1)
		{
			ix = url.length();
			path = null;
		} else
		{
			path = url.substring(ix);
		}
		
		int ix2 = url.indexOf(":", hostStart);
		if ((ix2 != -1) && (ix2 < ix))
		{
			String portStr = url.substring(ix2 + 1, ix);
			try
			{
				port = Integer.parseInt(portStr);
			} catch (NumberFormatException e)
			{
				if (Trace.enabled("Network")) Trace.trace(this, "URL: exception=", e);
				throw new MalformedURLException(url);
			}
		} else
		{
			port = 0;
			ix2 = ix;
		}
	
		host = url.substring(hostStart, ix2);
	
		try
		{
			checkAttributes();
		} catch (MalformedURLException e)
		{
			if (Trace.enabled("Network")) Trace.trace(this, "URL: exception=", e);
			// Any validation error is rethrown with the whole input string as its message in place
			// of the specific reason.
			throw new MalformedURLException(url);
		}
	}
	
	public URL(String transport, String host) throws MalformedURLException
	{
		this (transport, host, 0, "");
	}
	
	public URL(String transport, String host, String path) throws MalformedURLException
	{
		this (transport, host, 0, path);
	}	
	
	public URL(String transport, String host, int port) throws MalformedURLException
	{
		this (transport, host, port, "");
	}
	
	public URL(String transport, String host, int port, String path) throws MalformedURLException
	{
		this.transport = transport;
		this.host = host;
		this.port = port;
		this.path = path;
		checkAttributes();
	}
	
	private void checkAttributes() throws MalformedURLException
	{
		if (port < 0)
			throw new MalformedURLException("invalid port: " + this.port);
		
		if (transport == null)
			throw new MalformedURLException("bad protocol");
		
		if (!"HTTP".equalsIgnoreCase(transport) && !"HTTPS".equalsIgnoreCase(transport) && !"SSL".equalsIgnoreCase(transport))
			throw new MalformedURLException("bad protocol");
	
		if (this.port == 0)
		{
			if ("HTTP".equalsIgnoreCase(transport))
				this.port = 80;
			else
				this.port = 443;
		}
	
		// Rejects a slash or colon in hosts passed to the component constructors; the string
		// constructor already cuts the host before either character.
		if ((host == null) ||
			(host.length() <= 0) ||
			(host.indexOf("/") != -1) ||
			(host.indexOf(":") != -1))
		{
			throw new MalformedURLException("bad host");
		}
	
		if (path == null)
			path = "";
		else if (path.startsWith("/"))
		{
			if (path.length() > 1)
			{
				path = path.substring(1);
			} else {
				path = "";
			}
		}
	}
	
	/**
	 * Always writes out the port and the slash, so a defaulted port appears explicitly in the
	 * result.
	 */
	public String toString()
	{
		return transport + TRANSPORT_HOST_SEPARATOR + host + ":" + port + "/" + path;
	}
	
	public String getTransport()
	{
		return transport;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public String getPath()
	{
		return path;
	}
}
