/*
 * Runs the OpenVPN modes from the connect button, plus a profile the engine rejects, and judges
 * outcomes from the VpnStatus log. A mark taken before each action lets since and loggedSince look
 * only at lines logged after it, so earlier connects in the same loop do not count. profile swaps
 * deflated, Base64-encoded config_openvpn text into the stored default config.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.config.helper.AndroidHelper;
import com.google.gson.JsonObject;
import com.pridevik.LogItem;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;
import com.renvanor.activities.MainActivity;

import de.blinkt.openvpn.core.OpenVPNService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.util.encoders.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Stream;
import java.util.zip.Deflater;

/** The OpenVPN tunnel in modes 5-7 from the connect button, and profiles it cannot start. */
public class OpenVpnTest extends AppTestBase {

    @Test
    public void everyOpenVpnModeReachesTheServerThroughTheLocalTunnelAndStops() {
        MainActivity main = mainScreen();
        for (String name : new String[]{"OpenVPN Proxy", "OpenVPN SSL", "OpenVPN SSL Payload"}) {
            choose(main, name, "alice", "alice-pass");
            // The last log item before connecting; the checks below start after it.
            LogItem mark = last();
            click(main, R.id.btnVpnSetup);
            waitForState("CONNECTED", 30_000);
            assertEquals(name, VPNMode.OPENVPN, VpnStatus.getVpnMode());
            // A line holding "SSH-2.0-" after the mark shows traffic got through to the SSH
            // server.
            device.waitUntil(name + ": the SSH server's banner", 5_000, () -> loggedSince(mark, "SSH-2.0-"));
            // 5: payload proxy, 6: TLS with SNI, 7: TLS then the payload
            assertEquals(name, !name.equals("OpenVPN Proxy"), loggedSince(mark, "SSL Handshake:"));
            assertEquals(name, !name.equals("OpenVPN SSL"), loggedSince(mark, "HTTP/1.1 200 Connection established"));

            click(main, R.id.btnVpnSetup);
            waitForState("DISCONNECTED", 20_000);
        }
    }

    @Test
    public void badProfilesStartNoEngine() {
        MainActivity main = mainScreen();
        choose(main, "OpenVPN Proxy", "alice", "alice-pass");

        // No remote line: the engine refuses it, a toast and an error line.
        profile(Base64.toBase64String(deflate("client\ndev tun\nproto tcp\n")));
        LogItem mark = last();
        click(main, R.id.btnVpnSetup);
        assertTrue(ShadowToast.showedToast("Invalid OpenVPN configuration"));
        // Needs an ERROR line starting with "Error:" logged after the click.
        assertTrue(since(mark).anyMatch(item -> item.getLogLevel() == VpnStatus.LogLevel.ERROR && item.getString(app).startsWith("Error:")));

        device.step();
        // No OpenVPN service exists and the state is DISCONNECTED.
        assertNull(device.service(OpenVPNService.class));
        assertEquals("DISCONNECTED", VpnStatus.getLastState());
    }

    private static LogItem last() {
        LogItem[] items = VpnStatus.getlogbuffer();
        // Null on an empty buffer.
        return items.length == 0 ? null : items[items.length - 1];
    }

    /** The log lines after the mark. */
    private static Stream<LogItem> since(LogItem mark) {
        LogItem[] items = VpnStatus.getlogbuffer();
        // lastIndexOf finds the mark's position and gives -1 when the mark is absent, so the
        // stream then covers the whole buffer. With ten items and the mark at index 7, items 8 and
        // 9 are streamed.
        return Arrays.stream(items, Arrays.asList(items).lastIndexOf(mark) + 1, items.length);
    }

    private boolean loggedSince(LogItem mark, String text) {
        return since(mark).anyMatch(item -> item.getString(app).contains(text));
    }

    private void profile(String configOpenvpn) {
        // Other fields of the stored default config are kept; only config_openvpn is replaced.
        JsonObject config = com.google.gson.JsonParser.parseString(AndroidHelper.retrieveValue(app, "CONFIG_DEFAULT_KEY")).getAsJsonObject();
        config.addProperty("config_openvpn", configOpenvpn);
        AndroidHelper.storeData(app, "CONFIG_DEFAULT_KEY", config.toString());
    }

    private static byte[] deflate(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.US_ASCII));
        deflater.finish();
        byte[] buffer = new byte[1024];
        // A single deflate call writes into 1024 bytes, so the text must compress to fit or the
        // output is cut short.
        int length = deflater.deflate(buffer);
        deflater.end();
        return Arrays.copyOf(buffer, length);
    }
}
