/*
 * Exercises the main screen against stored app configuration, the logger bottom sheet, toolbar
 * menu actions, notifications and the process returning to the foreground. The styling test edits
 * the stored APP_CONFIG JSON and then calls onResponse itself, so each change is read back from
 * storage and applied at once. The exit test first brings a tunnel to CONNECTED, because clearing
 * is refused only in that state. It then reopens the screen to clear while disconnected.
 * Background work is advanced with device.step or polled with device.waitUntil under a timeout
 * rather than assumed finished.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridevik.VpnStatus;
import com.renvanor.activities.MainActivity;
import com.renvanor.activities.SplashScreen;
import com.renvanor.services.MessageAppService;
import com.trafi.anchorbottomsheetbehavior.AnchorBottomSheetBehavior;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The look from the API, the logger sheet, the menu, notifications and the return to the foreground. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void appConfigurationFromTheProviderStylesTheMainScreen() {
        MainActivity main = mainScreen();
        // Polls for a non-empty stored APP_CONFIG, since the assertions that follow read values
        // styled from it and the configuration arrives asynchronously.
        device.waitUntil("the app configuration", 10_000, () -> !AndroidHelper.retrieveValue(app, "APP_CONFIG").isEmpty());
        TextView title = main.findViewById(R.id.toolbar_title);
        assertEquals("Renvanor VPN", title.getText().toString());
        assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.vpnStateText)).getCurrentTextColor());
        CardView card = main.findViewById(R.id.cardAppConfig);
        assertEquals(Color.parseColor("#2C3E50"), card.getCardBackgroundColor().getDefaultColor());
        assertEquals(Color.parseColor("#1E2A38"), main.getWindow().getStatusBarColor());

        // app_background_no_color "0" makes the cards transparent; the name may hold HTML.
        JsonObject config = JsonParser.parseString(AndroidHelper.retrieveValue(app, "APP_CONFIG")).getAsJsonObject();
        // The same JsonObject is changed in place and stored back, so the later section still
        // carries these edits.
        config.addProperty("app_background_no_color", "0");
        config.addProperty("appName", "Renvanor <b>Pro</b>");
        AndroidHelper.storeData(app, "APP_CONFIG", config);
        // Calling onResponse directly reapplies whatever APP_CONFIG now holds without waiting for
        // another fetch.
        main.onResponse();
        assertEquals(Color.TRANSPARENT, card.getCardBackgroundColor().getDefaultColor());
        // Tags in appName are dropped when shown: "Renvanor <b>Pro</b>" becomes "Renvanor Pro".
        assertEquals("Renvanor Pro", title.getText().toString());

        // A background image and an empty background colour.
        config.addProperty("app_background_no_color", "1");
        config.addProperty("app_background_image", "logo_main.png");
        config.addProperty("backgroundColor", "");
        AndroidHelper.storeData(app, "APP_CONFIG", config);
        main.onResponse();
        // The image is applied later, so this polls until the mainApp background is no longer a
        // plain ColorDrawable instead of checking right away.
        device.waitUntil("the background image", 10_000, () -> !(main.findViewById(R.id.mainApp).getBackground() instanceof ColorDrawable));
    }

    @Test
    public void loggerItemTogglesTheSheetWhichListsInfoAndErrorsButNotDebug() {
        MainActivity main = mainScreen();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu();
        AnchorBottomSheetBehavior<View> sheet = AnchorBottomSheetBehavior.from(main.findViewById(R.id.bottomSheet));
        // Before the menu is used the sheet reports the raw state 5; the second press at the end
        // must bring it to STATE_HIDDEN.
        assertEquals(5, sheet.getState());
        // The first press of the logger item expands the sheet; pressing the same item again hides
        // it.
        menu.performIdentifierAction(R.id.loggerItem, 0);
        device.waitUntil("the sheet expanded", 5_000, () -> sheet.getState() == AnchorBottomSheetBehavior.STATE_EXPANDED);

        // Clearing first means the adapter count below covers only the three lines logged here.
        VpnStatus.clearLog();
        VpnStatus.logInfo("logger info line");
        VpnStatus.logError("logger error line");
        VpnStatus.logDebug("logger debug line");
        // One step lets the logger list take in the new log lines before its size is read.
        device.step();
        RecyclerView list = main.findViewById(R.id.appLogger);
        // Three lines went in but two rows are listed, because the debug line is left out.
        assertEquals(2, list.getAdapter().getItemCount());
        device.waitUntil("the rows", 5_000, () -> rowText(list, "logger error line") != null);
        // Each row is a bracketed HH:MM:SS time, then " - ", then the text, e.g. "[14:05:09] -
        // logger info line".
        assertTrue(rowText(list, "logger info line").matches("\\[\\d\\d:\\d\\d:\\d\\d] - logger info line"));
        assertNull(rowText(list, "logger debug line"));

        menu.performIdentifierAction(R.id.loggerItem, 0);
        device.waitUntil("the sheet hidden", 5_000, () -> sheet.getState() == AnchorBottomSheetBehavior.STATE_HIDDEN);
    }

    @Test
    public void exitStopsTheTunnelAndClearIsRefusedWhileConnected() {
        MainActivity main = mainScreen();
        // A live tunnel is needed first, since clear is refused only while connected.
        choose(main, "SSH Proxy", "alice", "alice-pass");
        click(main, R.id.btnVpnSetup);
        waitForState("CONNECTED", 30_000);
        // Waits for the Account success dialog that follows a connect before the menu is used.
        device.waitUntil("the user check", 10_000, () -> dialogTitled(R.id.titleSuccess, "Account") != null);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu();
        // While connected, clear only shows a toast and leaves the activity running.
        menu.performIdentifierAction(R.id.clearApp, 0);
        assertEquals("Stop the VPN first", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // Exit finishes the activity at once, and the tunnel then goes down in the background.
        menu.performIdentifierAction(R.id.exitApp, 0);
        assertTrue(main.isFinishing());
        waitForState("DISCONNECTED", 20_000);
        device.step();
        // With the activity gone, no screen is left on top.
        assertNull(device.top());

        // Not connected, clear drops the chosen config and starts again from the splash screen.
        MainActivity again = mainScreen();
        // The chosen config survives the exit; only clear resets it.
        assertEquals("SSH Proxy", ((TextView) again.findViewById(R.id.configName)).getText().toString());
        ((Toolbar) again.findViewById(R.id.toolbar_main)).getMenu().performIdentifierAction(R.id.clearApp, 0);
        // Clearing while disconnected starts the splash screen and deletes the default config.
        assertEquals(SplashScreen.class.getName(), shadowOf(device.app()).peekNextStartedActivity().getComponent().getClassName());
        assertNull(ConfigHelper.getConfigDefault(app));
        // The splash screen leads to a fresh MainActivity, which must be a new instance rather
        // than the one that is finishing.
        device.waitUntil("a new main screen", 20_000, () -> device.top() instanceof MainActivity && device.top() != again);
        assertTrue(again.isFinishing());
        // The new screen shows the placeholder because no config is chosen.
        assertEquals("Choose a configuration", ((TextView) device.top().findViewById(R.id.configName)).getText().toString());
    }

    @Test
    public void notifyPostsFlattenedTextAndTheForegroundStartsTheMessageService() {
        // Body HTML is flattened, so "<b>Plan</b> ends &amp; renews" turns into "Plan ends &
        // renews"; 77 is the id used to look the notification up.
        GLTunnelApp.notify(app, "Renvanor", "<b>Plan</b> ends &amp; renews", 77);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(77);
        assertEquals("Renvanor", shadowOf(notification).getContentTitle());
        assertEquals("Plan ends & renews", shadowOf(notification).getContentText().toString());
        // The notification's tap intent targets MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        mainScreen();
        // The message service is stopped first, so its return below can only come from the
        // lifecycle events.
        app.stopService(new Intent(app, MessageAppService.class));
        device.step();
        assertNull(device.service(MessageAppService.class));
        // The process lifecycle is driven by hand through its LifecycleRegistry; ON_STOP then
        // ON_RESUME stands for leaving the app and returning to it.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        device.step();
        assertNotNull(device.service(MessageAppService.class));
    }

    /** The text of the logger row that contains the text, or null. */
    private static String rowText(View view, String text) {
        // Depth-first search that returns the whole text of the first TextView containing the
        // fragment, so callers can also check the timestamp prefix.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = rowText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null when nothing in the tree matches, as for the left-out debug line.
        return null;
    }
}
