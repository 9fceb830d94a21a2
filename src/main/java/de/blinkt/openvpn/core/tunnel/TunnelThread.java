package de.blinkt.openvpn.core.tunnel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one direction of a tunnelled connection until either side ends or fails, then closes both
 * streams (and so both sockets).
 */
public class TunnelThread extends Thread {
    private final OutputStream out;
    private final InputStream in;

    public TunnelThread(OutputStream out, InputStream in) {
        this.out = out;
        this.in = in;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
            // A closed or reset socket ends the copy
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
