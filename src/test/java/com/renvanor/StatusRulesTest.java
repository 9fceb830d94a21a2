/*
 * Checks the helpers used by the tunnel and screens: carrier lookup in LoginConfigAdapter, the
 * VpnStatus state and log hub, and the JsonParser, HTMLHelper and Compressor utilities. The
 * VpnStatus part depends on call order. A listener added while DISCONNECTED is told that state at
 * once, then every update until it is removed. Each helper is fed valid, missing and malformed
 * input, and the fallback values are asserted.
 */
package com.renvanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.config.utilities.Compressor;
import com.config.utilities.HTMLHelper;
import com.config.utilities.JsonParser;
import com.google.gson.JsonObject;
import com.pridevik.ConnectionStatus;
import com.pridevik.LogItem;
import com.pridevik.VpnStatus;
import com.pridevik.VpnStatus.LogLevel;
import com.renvanor.adapters.LoginConfigAdapter;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

/** Rules of the carrier match, VPN state and log hub, JSON, HTML and zlib helpers. */
public class StatusRulesTest extends AppTestBase {

    @Test
    public void carrierMatchesAConfigJsonEntry() {
        LoginConfigAdapter adapter = new LoginConfigAdapter(app);
        // Matching ignores case, so "carrier TWO" finds the Carrier Two entry.
        assertEquals("Carrier Two", adapter.getItem("carrier TWO").get("name").getAsString());
        // The bare word "Carrier" resolves to Carrier One.
        assertEquals("Carrier One", adapter.getItem("Carrier").get("name").getAsString());
        // The entry found for "one" has host 127.0.0.1.
        assertEquals("127.0.0.1", adapter.getItem("one").get("host").getAsString());
        assertNull(adapter.getItem("Carrier Three"));
        // No match and a null name both give null rather than an exception.
        assertNull(adapter.getItem((String) null));
    }

    @Test
    public void stateListenersLevelsAndLog() {
        List<String> told = new ArrayList<>();
        VpnStatus.StateListener listener = new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String msg, int resId, ConnectionStatus level, Intent intent) {
                // Records each state with its localized text, e.g. "CONNECTING:Connecting".
                told.add(state + ":" + app.getString(resId));
            }

            @Override
            public void setConnectedVPN(String uuid) {
            }
        };
        assertFalse(VpnStatus.isVPNActive());
        // Adding the listener reports the current DISCONNECTED state right away, which is the
        // first entry expected.
        VpnStatus.addStateListener(listener);
        VpnStatus.updateStateString("CONNECTING", "");
        // CONNECTING already counts as an active VPN.
        assertTrue(VpnStatus.isVPNActive());
        // The listener is removed before the last update, so DISCONNECTED is not reported a second
        // time.
        VpnStatus.removeStateListener(listener);
        VpnStatus.updateStateString("DISCONNECTED", "");
        assertFalse(VpnStatus.isVPNActive());
        assertEquals(List.of("DISCONNECTED:Disconnected", "CONNECTING:Connecting"), told);

        String[] states = {"WAIT", "AUTH", "AUTH_FAILED", "CONNECTED", "RECONNECTING", "STOPPING", "CONNECTING", "DISCONNECTED"};
        String[] shown = new String[states.length];
        // Each raw state name maps to a string resource; AUTH_FAILED is compared with the app's
        // own auth_failed text.
        for (int i = 0; i < states.length; i++) shown[i] = app.getString(VpnStatus.getLocalizedState(states[i]));
        assertArrayEquals(new String[]{"Waiting for network", "Authenticating", app.getString(R.string.auth_failed), "Connected",
                "Reconnecting", "Stopping", "Connecting", "Disconnected"}, shown);

        // Levels compare by their int: ERROR and WARNING are at most INFO, and DEBUG is above it.
        assertTrue(LogLevel.ERROR.getInt() <= LogLevel.INFO.getInt() && LogLevel.WARNING.getInt() <= LogLevel.INFO.getInt());
        assertTrue(LogLevel.INFO.getInt() < LogLevel.DEBUG.getInt());

        List<String> log = new ArrayList<>();
        VpnStatus.addLogListener(new VpnStatus.LogListener() {
            @Override
            public void newLog(LogItem item) {
                // Only the first item is kept, and a clear is recorded only after that item.
                if (log.isEmpty()) log.add(item.getLogLevel() + " " + item.getString(app));
            }

            @Override
            public void onClear() {
                if (log.size() == 1) log.add("cleared");
            }
        });
        // The connLen resource formatted with 1 and 2 reads "Connections: 1 of 2".
        VpnStatus.logInfo(R.string.connLen, 1, 2);
        VpnStatus.clearLog();
        assertEquals(List.of("INFO Connections: 1 of 2", "cleared"), log);
        // clearLog empties the buffer as well as notifying listeners.
        assertEquals(0, VpnStatus.getlogbuffer().length);
    }

    @Test
    public void jsonHtmlAndZlibHelpers() {
        // null, empty input, truncated JSON, a top-level array and plain text all give null.
        for (String bad : new String[]{null, "", "{\"a\":", "[1]", "plain"}) assertNull(bad, JsonParser.jsonObject(bad));
        assertNull(JsonParser.jsonArray("{}"));
        JsonObject o = JsonParser.jsonObject("{\"n\":5,\"s\":\"x\",\"z\":null,\"o\":{\"a\":1}}");
        assertEquals(5, JsonParser.getInteger("n", o));
        // getInteger falls back to -1 for a missing key, a JSON null and a non-numeric string.
        assertEquals(-1, JsonParser.getInteger("missing", o));
        assertEquals(-1, JsonParser.getInteger("z", o));
        assertEquals(-1, JsonParser.getInteger("s", o));
        // getString turns a number into its text and a nested object into compact JSON, but gives
        // null for missing or null values.
        assertEquals("5", JsonParser.getString("n", o));
        assertNull(JsonParser.getString("missing", o));
        assertNull(JsonParser.getString("z", o));
        assertEquals("{\"a\":1}", JsonParser.getString("o", o));

        // Tags and entities count as HTML.
        for (String html : new String[]{"<b>Hi</b>", "line<br/>", "<a href=\"https://x\">x</a>", "Tom &amp; Jerry", "it&#39;s"})
            assertTrue(html, HTMLHelper.isHtml(html));
        // Bare angle brackets, an ampersand without an entity, empty <> and null do not count as
        // HTML.
        for (String plain : new String[]{null, "Welcome", "a < b and c > d", "Q&A team", "<>"})
            assertFalse(plain, HTMLHelper.isHtml(plain));

        // 400 copies of a short profile make a highly repetitive input, so the deflated output
        // fits in a buffer the size of the input.
        byte[] profile = "client\ndev tun\nremote 127.0.0.1 1194\n".repeat(400).getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater();
        deflater.setInput(profile);
        deflater.finish();
        byte[] packed = new byte[profile.length];
        int length = deflater.deflate(packed);
        deflater.end();
        // The full stream round-trips to the original bytes.
        assertArrayEquals(profile, new Compressor().decompress(Arrays.copyOf(packed, length)));
        // Half of the stream and non-zlib bytes both raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Compressor().decompress(Arrays.copyOf(packed, length / 2)));
        assertThrows(IllegalArgumentException.class, () -> new Compressor().decompress("not zlib".getBytes(StandardCharsets.UTF_8)));
    }
}
