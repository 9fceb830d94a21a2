package com.service.manager.tunnel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Payload formatting and injection shared by the proxy connectors, plus small network helpers.
 */
public class TunnelUtils {
    private static final String DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    // Splits the payload; the delayed variant pauses before sending the next part.
    private static final Pattern SPLIT_MARKER = Pattern.compile("\\[(delay_split|split)]");
    private static final long SPLIT_DELAY_MS = 200;

    /**
     * Replaces the payload's placeholders, e.g. "CONNECT [host_port] [protocol][crlf][crlf]" with
     * host "h" and port 22 gives "CONNECT h:22 HTTP/1.0\r\n\r\n". Split markers are kept.
     */
    public static String formatCustomPayload(String host, int port, String payload) {
        String userAgent = System.getProperty("http.agent");
        if (userAgent == null || userAgent.isEmpty()) {
            userAgent = DEFAULT_USER_AGENT;
        }
        return payload
                .replace("[host_port]", host + ":" + port)
                .replace("[host]", host)
                .replace("[port]", String.valueOf(port))
                .replace("[protocol]", "HTTP/1.0")
                .replace("[ua]", userAgent)
                .replace("[crlf]", "\r\n")
                .replace("[lf]", "\n")
                .replace("[cr]", "\r");
    }

    /**
     * Writes a payload holding split markers part by part, flushing after each, and returns false.
     * Returns true, writing nothing, when there is no marker: the caller then writes it whole.
     */
    public static boolean injectSplitPayload(String payload, OutputStream out) throws IOException {
        Matcher matcher = SPLIT_MARKER.matcher(payload);
        if (!matcher.find()) {
            return true;
        }
        int start = 0;
        boolean delay = false;
        do {
            writePart(payload.substring(start, matcher.start()), out, delay);
            delay = matcher.group(1).equals("delay_split");
            start = matcher.end();
        } while (matcher.find());
        writePart(payload.substring(start), out, delay);
        return false;
    }

    private static void writePart(String part, OutputStream out, boolean delay) throws IOException {
        if (delay) {
            try {
                Thread.sleep(SPLIT_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while sending the payload", e);
            }
        }
        if (part.isEmpty()) {
            return;
        }
        out.write(part.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * First non-loopback IPv4 address of the machine's interfaces, or null when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            for (NetworkInterface nif : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return null;
    }
}
