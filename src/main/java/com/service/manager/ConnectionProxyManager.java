/*
 * Picks the proxy data that the SSH connection opens through, from a numeric mode, the SSH
 * manager's hostname and port, a payload string and an optional SNI. ConnectionSSHManager.addProxy
 * calls getProxy and hands its result to the underlying trilead connection.
 */
package com.service.manager;

import com.service.manager.tunnel.proxy.Direct;
import com.service.manager.tunnel.proxy.HttpCustom;
import com.service.manager.tunnel.proxy.SSLDirect;
import com.service.manager.tunnel.proxy.SSLProxy;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.ProxyData;

public class ConnectionProxyManager {
    private final ConnectionSSHManager connectionSshManager;
    private final String payload;
    private final int configMode;
    private String sni;

    public ConnectionProxyManager(ConnectionSSHManager connectionSshManager, String payload, String sni, int configMode) {
        this.connectionSshManager = connectionSshManager;
        this.payload = payload;
        this.sni = sni;
        this.configMode = configMode;
    }

    /**
     * Leaves sni null, so modes 3 and 4 would be built with a null SNI.
     */
    public ConnectionProxyManager(ConnectionSSHManager connectionSshManager, String payload, int configMode) {
        this.connectionSshManager = connectionSshManager;
        this.payload = payload;
        this.configMode = configMode;
    }

    /**
     * Modes 1 to 4 choose the project's own proxy types. Any other value, for example 0 or 5,
     * falls back to the library's plain HTTP proxy data on the same host and port.
     */
    public ProxyData getProxy(){
        return configMode == 1 ? new Direct(payload, connectionSshManager.hostname, connectionSshManager.port) :
                configMode == 2 ? new HttpCustom(connectionSshManager.hostname, connectionSshManager.port, payload) :
                    configMode == 3 ? new SSLDirect(connectionSshManager.hostname, connectionSshManager.port, sni) :
                        configMode == 4 ? new SSLProxy(connectionSshManager.hostname, connectionSshManager.port, sni, payload) :
                            new HTTPProxyData(connectionSshManager.hostname, connectionSshManager.port);
    }
}
