/*
 * Wraps one trilead SSH connection with password login and a dynamic (SOCKS) port forwarder, and
 * reports each server key fingerprint through a callback. createConnection must come first;
 * addProxy, connect, authenticate and createDynamicPortForwarder then dereference the connection
 * field without a null check, unlike addConnectionMonitor. The expected order is createConnection,
 * addProxy and monitors, connect, authenticate, then the forwarder. close releases both the
 * connection and the forwarder, and createConnection calls it so that a previous connection is
 * dropped before a new one replaces it.
 */
package com.service.manager;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.IOException;

public class ConnectionSSHManager implements ServerHostKeyVerifier {
    public String hostname, password, username;
    private static final String AUTH_PASSWORD = "password";
    public int port;
    private Connection connection;
    private DynamicPortForwarder dynamicPortForwarder;
    private OnFingerPrint onFingerPrint;

    public ConnectionSSHManager(String hostname, String username, String password, int port) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
        this.port = port;
    }

    public void createConnection() {
        if (connection != null){
            close();
        }
        connection = new Connection(hostname, port);
    }

    public boolean connect(){
        try {
            // Passes this object as the host key verifier, with a 10000 ms connect timeout and a
            // 20000 ms key exchange timeout. Any exception becomes false, so callers only see
            // success or failure.
            connection.connect(this, 10000, 20000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the server first whether password login is offered for this user, so a server without
     * it yields false. IO errors from either call propagate to the caller.
     */
    public boolean authenticate() throws IOException {
        if (!connection.isAuthMethodAvailable(username, AUTH_PASSWORD))
            return false;
        else
            return connection.authenticateWithPassword(username, password);
    }

    public void addProxy(ConnectionProxyManager connectionProxyManager){
        connection.setProxyData(connectionProxyManager.getProxy());
    }

    /**
     * connectionInfo is not read. The forwarder listens on localPort and is kept so close can shut
     * it.
     */
    public boolean createDynamicPortForwarder(int localPort, int connectionInfo){
        try {
            dynamicPortForwarder = connection.createDynamicPortForwarder(localPort);
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Used only when a direct close throws: it retries the close on a new thread and clears the
     * field there.
     */
    private void closeFromThread() {
        new Thread(() -> {
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }catch (Exception e){
            closeFromThread();
        }

        // Each step has its own try, so the forwarder is closed even when closing the connection
        // failed.
        try {
            if (dynamicPortForwarder != null) {
                dynamicPortForwarder.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addConnectionMonitor(ConnectionMonitor connectionMonitor) {
        if (connection != null) {
            connection.addConnectionMonitor(connectionMonitor);
        }
    }

    public void setOnFingerPrint(OnFingerPrint onFingerPrint) {
        this.onFingerPrint = onFingerPrint;
    }

    @Override
    public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) {
        String hexFingerprint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
        if (onFingerPrint != null) {
            onFingerPrint.onFinger(hexFingerprint);
        }
        return true;
    }

    public interface OnFingerPrint {
        void onFinger(String fingerprint);
    }
}
