package com.pelvaro.wing.config;

import com.pelvaro.wing.core.xmlclient.util.URL;

import java.net.MalformedURLException;

/**
 * How to reach an XML service: transport ("http", "https" or "ssl" for the SSL relay), host and
 * port, the paths of the protocol scripts, whether integrated authentication is used, and the
 * SSL relay port.
 */
public class MPSConnectionConfig {

    public static final String DEFAULT_PN_PATH = "/scripts/wpnbr.dll";
    public static final String DEFAULT_ADMIN_PATH = "/scripts/ctxadmin/ctxadmin.dll";
    public static final int DEFAULT_SSL_RELAY_PORT = 443;

    private final String transport;
    private final URL address;
    private final String pnPath;
    private final String integratedPNPath;
    private final boolean integratedAuthentication;
    private final int sslRelayPort;
    private final String adminPath;

    /**
     * The default paths, no integrated authentication and SSL relay port 443.
     */
    public MPSConnectionConfig(String transport, String host, int port) {
        this(transport, host, port, DEFAULT_PN_PATH, null, false, DEFAULT_SSL_RELAY_PORT,
                DEFAULT_ADMIN_PATH);
    }

    /**
     * @throws IllegalArgumentException if transport, host or port do not make a valid address
     */
    public MPSConnectionConfig(String transport, String host, int port, String pnPath,
            String integratedPNPath, boolean integratedAuthentication, int sslRelayPort,
            String adminPath) {
        try {
            this.address = new URL(transport, host, port);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Bad service address: " + e.getMessage());
        }
        this.transport = transport;
        this.pnPath = pnPath;
        this.integratedPNPath = integratedPNPath;
        this.integratedAuthentication = integratedAuthentication;
        this.sslRelayPort = sslRelayPort;
        this.adminPath = adminPath;
    }

    public String getTransport() {
        return transport;
    }

    public URL getAddress() {
        return address;
    }

    public String getPNPath() {
        return pnPath;
    }

    public String getIntegratedPNPath() {
        return integratedPNPath;
    }

    public boolean getIntegratedAuthentication() {
        return integratedAuthentication;
    }

    public int getSSLRelayPort() {
        return sslRelayPort;
    }

    public String getAdminPath() {
        return adminPath;
    }
}
