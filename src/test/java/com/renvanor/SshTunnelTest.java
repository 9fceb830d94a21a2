package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.config.services.ConfigService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pridevik.VpnStatus;
import com.renvanor.activities.MainActivity;
import com.renvanor.stubs.ShadowVpnServiceBuilder;
import com.service.VPNService;
import com.service.VpnActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The SSH tunnel in every mode, its stop and its reconnect. */
public class SshTunnelTest extends AppTestBase {

    @Test
    public void everySshModeConnectsAndCarriesTrafficThroughTheSocksPort() throws Exception {
        MainActivity main = mainScreen();
        // Each mode connects, is checked and disconnects before the next one starts.
        for (String name : new String[]{"SSH Direct", "SSH Proxy", "SSH SSL", "SSH SSL Payload", "HTTP Proxy"}) {
            choose(main, name, "alice", "alice-pass");
            click(main, R.id.btnVpnSetup);
            waitForState("CONNECTED", 30_000);
            // Exactly one SSH session for alice per connect.
            assertEquals(name, 1, provider.sshSessionCount("alice"));
            assertTrue(name, socksGet("/checker/check/alice").startsWith("HTTP/1.1 200"));

            // The last builder recorded by the shadow, holding the tunnel's addresses, routes,
            // session and MTU.
            ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last();
            assertEquals(List.of("172.19.23.1/24"), tun.getAddresses());
            // The session label is the config name.
            assertEquals(name, tun.getSession());
            assertEquals(1500, tun.getMtu());
            // everything but 10.0.0.0/8, the tun's own subnet and the server's address
            assertTrue(tun.getRoutes().containsAll(List.of("8.0.0.0/7", "11.0.0.0/8", "127.0.0.0/32", "127.0.0.2/31", "172.19.22.0/24", "172.19.24.0/21")));
            assertFalse(tun.getRoutes().contains("172.19.23.0/24"));
            device.waitUntil("tun2socks and pdnsd", 5_000, () -> logged("pdnsd: libpdnsd.so -c ")
                    && logged("tun2socks: libtun2socks.so --netif-ipaddr 172.19.23.2 --netif-netmask 255.255.255.0 --socks-server-addr 127.0.0.1:8888"));

            click(main, R.id.btnVpnSetup);
            waitForState("DISCONNECTED", 20_000);
            // Waiting for the session to close keeps the session count at one for the next mode.
            device.waitUntil("the SSH session to end", 5_000, () -> provider.sshSessionCount("alice") == 0);
        }
    }

    @Test
    public void vpnConsentIsAskedFirstAndDeclinedConsentStartsNothing() {
        MainActivity main = mainScreen();
        choose(main, "SSH Proxy", "alice", "alice-pass");
        Intent consent = new Intent("com.android.vpndialogs.CONFIRM");
        // prepare now returns this intent, so the app must ask for consent before starting.
        ShadowVpnService.setPrepareResult(consent);
        // The consent is declined first and then accepted, with the same setup each time.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            click(main, R.id.btnVpnSetup);
            device.step();
            Activity vpnActivity = device.top();
            assertTrue(vpnActivity instanceof VpnActivity);
            // The consent intent is the last entry in device.others.
            assertSame(consent, device.others().get(device.others().size() - 1));
            // Hands the chosen result back to VpnActivity, which finishes in both cases.
            shadowOf(vpnActivity).receiveResult(consent, result, null);
            device.step();
            assertTrue(vpnActivity.isFinishing());
            // The VPN service exists only after RESULT_OK.
            assertEquals(result == Activity.RESULT_OK, device.service(VPNService.class) != null);
        }
        // The accepted round goes on to connect.
        waitForState("CONNECTED", 30_000);
    }

    @Test
    public void wrongPasswordEndsInAuthFailedAndItsDialog() {
        MainActivity main = mainScreen();
        choose(main, "SSH Proxy", "alice", "wrong");
        click(main, R.id.btnVpnSetup);

        // AUTH_FAILED comes first, then its dialog, then DISCONNECTED.
        waitForState("AUTH_FAILED", 20_000);
        device.waitUntil("the password dialog", 5_000, () -> dialogTitled(R.id.titleError, "Authentication failed") != null);
        waitForState("DISCONNECTED", 20_000);
    }

    @Test
    public void unreachableServerIsTriedTenTimesThenDisconnects() throws Exception {
        MainActivity main = mainScreen();
        choose(main, "SSH Proxy", "alice", "alice-pass");
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Every config refresh brings back the provider's port; the default config then loses it again.
        ConfigService.OnUpdateSuccessListener closePort = updated -> {
            // Round-trips the default config through a JsonObject to overwrite proxy_port, then
            // stores it back.
            JsonObject config = new Gson().toJsonTree(ConfigHelper.getConfigDefault(app)).getAsJsonObject();
            config.addProperty("proxy_port", closedPort);
            ConfigHelper.setConfigDefault(app, new Gson().fromJson(config, Config.class));
        };
        // Applied once before the click, because no refresh has happened yet.
        closePort.onUpdateSuccess(false);
        ConfigService.addOnResponseListener(closePort);
        try {
            click(main, R.id.btnVpnSetup);
            waitForState("CONNECTING", 10_000);
            // Allows up to 80 seconds for all retries to run out.
            waitForState("DISCONNECTED", 80_000);
        } finally {
            ConfigService.removeOnResponseListener(closePort);
        }
        // Ten failure lines mean ten connection attempts.
        assertEquals(10, Arrays.stream(VpnStatus.getlogbuffer()).filter(item -> item.getString(app).contains("Could not establish the SSH connection")).count());
    }

    @Test
    public void notificationReconnectsAndStopsTheTunnel() throws Exception {
        MainActivity main = mainScreen();
        choose(main, "SSH Proxy", "alice", "alice-pass");
        click(main, R.id.btnVpnSetup);
        waitForState("CONNECTED", 30_000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 255 is the id under which the tunnel notification is read.
        Notification notification = shadowOf(nm).getNotification(255);
        assertEquals("SSH Proxy", shadowOf(notification).getContentTitle());
        assertEquals("Reconnect", notification.actions[0].title);

        // The first action's PendingIntent reconnects, so the state passes RECONNECTING and
        // returns to CONNECTED with traffic flowing.
        notification.actions[0].actionIntent.send();
        waitForState("RECONNECTING", 10_000);
        waitForState("CONNECTED", 30_000);
        assertTrue(socksGet("/checker/check/alice").startsWith("HTTP/1.1 200"));

        // The second action stops the tunnel.
        notification.actions[1].actionIntent.send();
        waitForState("DISCONNECTED", 20_000);
    }

    /** An HTTP GET to the provider through the app's SOCKS5 port; the status line. */
    private static String socksGet(String path) throws Exception {
        // Connects to the app's local SOCKS port; the 10-second read timeout keeps a stalled proxy
        // from hanging the test.
        try (Socket socket = new Socket("127.0.0.1", 8888)) {
            socket.setSoTimeout(10_000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The greeting is version 5, one auth method, and method 0 (no authentication). The
            // two-byte reply is read and discarded.
            out.write(new byte[]{5, 1, 0});
            in.readFully(new byte[2]);
            byte[] host = "127.0.0.1".getBytes(StandardCharsets.US_ASCII);
            out.write(new byte[]{5, 1, 0, 3, (byte) host.length});
            out.write(host);
            // The port goes in network byte order: 18080 >> 8 is 70 and 18080 & 0xff is 160, and
            // 70 * 256 + 160 = 18080.
            out.write(new byte[]{(byte) (18080 >> 8), (byte) (18080 & 0xff)});
            byte[] reply = new byte[10];
            // Ten reply bytes fit an IPv4 bound address: version, status, reserved, type, four
            // address bytes and two port bytes. Status 0 means success.
            in.readFully(reply);
            assertEquals(0, reply[1]);
            // Connection: close asks the server to end after the response; only the status line is
            // read.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            return new String(readLine(in), StandardCharsets.US_ASCII);
        }
    }

    private static byte[] readLine(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        // Reads up to, but not including, '\n' and stops early at end of stream. A '\r' before the
        // newline stays in the result, which startsWith checks ignore.
        for (int b; (b = in.read()) >= 0 && b != '\n'; ) line.write(b);
        return line.toByteArray();
    }
}
