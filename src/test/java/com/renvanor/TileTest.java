/*
 * Drives the Quick Settings tile service by hand under Robolectric, next to the main screen, and
 * checks that the tile's state and label follow the VPN. A click with no default config, or with a
 * config but no VPN consent, only shows a toast. With consent, one click connects and the next
 * disconnects. Last, it stores app config data and calls onStartListening again to see how the
 * inactive label is built.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.service.quicksettings.Tile;

import com.config.helper.AndroidHelper;
import com.pridevik.VpnStatus;
import com.renvanor.activities.MainActivity;
import com.renvanor.services.QSTileService;
import com.service.VPNService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** The Quick Settings tile shows the VPN and starts or stops the tunnel. */
public class TileTest extends AppTestBase {

    @Test
    public void tileFollowsTheVpnAndTogglesTheTunnel() {
        MainActivity main = mainScreen();
        // The service is only created, not started or bound, so the test calls the listening and
        // click callbacks itself.
        ServiceController<QSTileService> controller = Robolectric.buildService(QSTileService.class).create();
        QSTileService service = controller.get();
        try {
            service.onStartListening();
            Tile tile = service.getQsTile();
            assertEquals(Tile.STATE_INACTIVE, tile.getState());
            assertEquals("Renvanor VPN", tile.getLabel().toString());

            // No default config, then no VPN consent: only the toast.
            service.onClick();
            assertTrue(ShadowToast.showedToast("Open the app and connect once first"));
            choose(main, "SSH Proxy", "alice", "alice-pass");
            // A non-null prepare intent means VPN consent is still missing. The click then shows
            // the same toast and, as the step below shows, leaves no VPNService running.
            ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.PREPARE"));
            ShadowToast.reset();
            service.onClick();
            assertTrue(ShadowToast.showedToast("Open the app and connect once first"));
            device.step();
            assertNull(device.service(VPNService.class));

            // With no prepare intent, consent counts as given, so this click starts the tunnel.
            // While connected, the label is the chosen config's name.
            ShadowVpnService.setPrepareResult(null);
            service.onClick();
            waitForState("CONNECTED", 30_000);
            assertEquals(Tile.STATE_ACTIVE, tile.getState());
            assertEquals("SSH Proxy", tile.getLabel().toString());

            service.onClick();
            waitForState("DISCONNECTED", 20_000);
            assertEquals(Tile.STATE_INACTIVE, tile.getState());
            assertEquals("Renvanor VPN", tile.getLabel().toString());

            // The inactive label is the configured name without its markup, else the app's own name.
            AndroidHelper.storeData(app, "APP_CONFIG", "{\"appName\":\"<b>Renvanor</b> Plus\"}");
            // Each onStartListening re-reads the stored config, so the new name shows without any
            // click.
            service.onStartListening();
            assertEquals("Renvanor Plus", tile.getLabel().toString());
            AndroidHelper.storeData(app, "APP_CONFIG", "{\"appName\":\"\"}");
            service.onStartListening();
            assertEquals("Renvanor VPN", tile.getLabel().toString());
        } finally {
            VpnStatus.removeStateListener(service); // onDestroy fails under Robolectric (ShadowTileService is no ShadowService)
        }
    }
}
