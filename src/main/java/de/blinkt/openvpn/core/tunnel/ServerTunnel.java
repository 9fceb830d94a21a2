/*
 * Runs a listening loop on its own thread that accepts TCP connections on localPort and hands each
 * one from a loopback address to the OnClientConnected callback; connections from any other
 * address are closed at once. The callback must be set before start, and close, called from
 * another thread, ends the loop by making accept throw.
 */
package de.blinkt.openvpn.core.tunnel;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerTunnel extends Thread {
    private final int localPort;
    private ServerSocket serverSocket;
    private OnClientConnected onClientConnected;

    public ServerTunnel(int localPort) {
        this.localPort = localPort;
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(localPort);

            // If no callback is set when run begins, the loop never runs and the server socket is
            // closed straight away.
            while (!serverSocket.isClosed() && onClientConnected != null) {
                Socket socket = serverSocket.accept();
                if (!socket.getInetAddress().isLoopbackAddress()) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    continue;
                }
                // Runs on this accept thread, so the next connection is not accepted until
                // onConnected returns.
                onClientConnected.onConnected(socket);
            }

            serverSocket.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setOnClientConnected(OnClientConnected onClientConnected) {
        this.onClientConnected = onClientConnected;
    }

    public interface OnClientConnected {
        void onConnected(Socket socket);
    }
}
