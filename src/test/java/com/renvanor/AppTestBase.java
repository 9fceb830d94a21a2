/*
 * Base class for the Robolectric tests. Before each test it starts the provider server, a new
 * Device and the app context, clears the two dialog flags, sets a connected Wi-Fi network, marks
 * VPN consent as already given and registers a listener that records every VPN state. After each
 * test it stops a tunnel that is still up and waits for it to end, closes the device and removes
 * the listener. The helpers drive the UI and step the device while waiting, and waitForState uses
 * up the recorded states so that each call sees only newer ones.
 */
package com.renvanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridevik.ConnectionStatus;
import com.pridevik.VpnStatus;
import com.renvanor.activities.MainActivity;
import com.renvanor.dialogs.DialogMessageManager;
import com.renvanor.stubs.Device;
import com.renvanor.stubs.ProviderServer;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every test runs the app on the Robolectric device (Device) against the provider stand-in, from a
 * fresh install: no session, no stored config, VPN disconnected.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ProviderServer provider;
    protected Device device;
    protected Context app;
    /** The VPN states reported since the last waitForState. */
    private final List<String> states = new CopyOnWriteArrayList<>();
    /**
     * Records each reported state. A copy-on-write list lets waitForState read the states while
     * new ones are being added.
     */
    private final VpnStatus.StateListener recorder = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
            states.add(state);
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    };

    @Before
    public void startDevice() throws Exception {
        provider = ProviderServer.start();
        device = new Device();
        app = device.app();
        // These DialogMessageManager flags are static, so a value set by an earlier test would
        // otherwise carry over; both are reset to false.
        DialogMessageManager.alertMessage.set(false);
        DialogMessageManager.vpnMessage.set(false);
        network(ConnectivityManager.TYPE_WIFI);
        // A null prepare result makes VPN preparation report that no consent screen is needed.
        ShadowVpnService.setPrepareResult(null); // VPN consent given before
        VpnStatus.addStateListener(recorder);
    }

    @After
    public void stopDevice() {
        // A tunnel left running is stopped before the device closes. The teardown waits up to 20
        // seconds for it to report inactive.
        if (VpnStatus.isVPNActive()) {
            com.renvanor.utilities.Utils.stopVpnTunnel(app);
            device.waitUntil("the tunnel to stop", 20_000, () -> !VpnStatus.isVPNActive());
        }
        device.close();
        // The listener is registered through a static VpnStatus call, so without removing it,
        // listeners from earlier tests would keep recording.
        VpnStatus.removeStateListener(recorder);
    }

    protected void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is marked connected and available, with the given type and subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The app from its launcher to the main screen, logged in with the configs loaded. */
    protected MainActivity mainScreen() {
        device.launch();
        // Steps the device for up to 20 seconds until MainActivity is the top screen.
        device.waitUntil("the main screen", 20_000, () -> device.top() instanceof MainActivity);
        return (MainActivity) device.top();
    }

    /** Picks a config by its name in the config picker and enters the credentials. */
    protected void choose(MainActivity main, String name, String username, String password) {
        click(main, R.id.configArea);
        device.step();
        View row = find(dialogWith(R.id.recyclerCategory).getWindow().getDecorView(), name);
        // Walks up from the matching text to the row whose parent is a RecyclerView other than the
        // category list, that is, a config row in a category's inner list. Clicking that row fires
        // the pick. The name must be shown, or find returns null and this loop fails.
        while (!(row.getParent() instanceof RecyclerView) || ((View) row.getParent()).getId() == R.id.recyclerCategory) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The step lets the pick be applied before the credentials are typed.
        device.step();
        ((TextView) main.findViewById(R.id.configUsername)).setText(username);
        ((TextView) main.findViewById(R.id.configPassword)).setText(password);
    }

    /** The shown view whose text is the given text. */
    protected static View find(View view, String text) {
        // Depth-first search that returns the first match in child order. contentEquals compares
        // the characters, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The last shown dialog that holds a view with the id, or null. */
    protected static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog back and counts only showing ones, so a picker opened
        // again is found instead of one already closed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
        }
        return null;
    }

    /** The showing dialog whose view titleId reads the title, or null. */
    protected static Dialog dialogTitled(int titleId, String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(titleId) != null && title.equals(text(dialog, titleId))) return dialog;
        }
        return null;
    }

    protected static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog has already been dismissed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Steps until the VPN reports the state (since the last call). */
    protected void waitForState(String state, long timeoutMs) {
        device.waitUntil("state " + state + " (now " + VpnStatus.getLastState() + ")", timeoutMs,
                () -> states.contains(state));
        // Drops the recorded states up to and including the first match, so a later wait for the
        // same state needs a new report. For example, [CONNECTING, CONNECTED, DISCONNECTED] waited
        // on CONNECTED leaves [DISCONNECTED].
        states.subList(0, states.indexOf(state) + 1).clear();
    }

    protected boolean logged(String text) {
        // Each log entry is rendered with the app's resources and checked for the text as a
        // substring.
        return Arrays.stream(VpnStatus.getlogbuffer()).anyMatch(item -> item.getString(app).contains(text));
    }
}
