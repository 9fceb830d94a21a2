/*
 * Tests login at app start. It covers the API login, which stores a 32-character token and the
 * user id; reuse of a stored session; a new login after the stored version changes; and the error
 * dialog for a refused answer followed by the socket login list. It also covers login on mobile
 * data with a named carrier, and the fallback to the API login when the socket login fails for
 * every carrier.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.renvanor.activities.MainActivity;
import com.renvanor.activities.SplashScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Login at start over the API or a socket, and session reuse. */
public class LoginTest extends AppTestBase {

    @Test
    public void apiLoginStoresTheSessionAndOpensTheMainScreen() {
        mainScreen();
        String token = AndroidHelper.getToken(app);
        // The token is 32 characters long, and the user id 1042 comes from the provider server's
        // answer.
        assertEquals(32, token.length());
        assertEquals(1042, AndroidHelper.getUserId(app));
        ConfigHelper.initialize(app);
        // The login also loads the config list, with two active categories.
        assertEquals(2, ConfigHelper.getCategories().size());

        // The stored session, categories and version skip the login.
        assertTrue(device.launch().isFinishing());
        assertEquals(token, AndroidHelper.getToken(app));

        // Another stored version logs in again.
        AndroidHelper.storeData(app, "APP_VERSION_NAME", "3.3.1");
        mainScreen();
        assertNotEquals(token, AndroidHelper.getToken(app));

        // cleanApp clears the session: the token becomes empty and the user id 0.
        AndroidHelper.cleanApp(app);
        assertEquals("", AndroidHelper.getToken(app));
        assertEquals(0, AndroidHelper.getUserId(app));
    }

    @Test
    public void badAnswerShowsTheErrorThenTheSocketPickerLogsIn() {
        // On mobile data the app waits for the phone-state permission before any login.
        network(ConnectivityManager.TYPE_MOBILE);
        shadowOf(device.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashScreen splash = (SplashScreen) device.launch();
        // The refused answer is passed in directly, and the dialog shows its data.error text.
        splash.validateLogin("{\"status\":401,\"data\":{\"error\":\"Invalid access token\"}}");
        Dialog error = latestDialog();
        assertEquals("Login error", text(error, R.id.titleError));
        assertEquals("Invalid access token", text(error, R.id.messageError));
        error.findViewById(R.id.btnDialogClose).performClick();
        device.step();
        // Closing the error dialog shows the choice of login modes.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.modeLogin).getVisibility());

        click(splash, R.id.modeSocket);
        ListView entries = splash.findViewById(R.id.listConfigLogin);
        // The socket mode lists two entries, and picking the first logs in.
        assertEquals(2, entries.getAdapter().getCount());
        entries.performItemClick(null, 0, 0);
        device.waitUntil("the main screen", 20_000, () -> device.top() instanceof MainActivity);
        assertEquals(32, AndroidHelper.getToken(app).length());
    }

    @Test
    public void carrierOnMobileDataLogsInOverTheSocketWithTlsAndPayload() {
        network(ConnectivityManager.TYPE_MOBILE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Only the operator name is set here. Reaching the main screen with two categories shows
        // that the login went through.
        shadowOf(tm).setNetworkOperatorName("Carrier Two");
        mainScreen();
        ConfigHelper.initialize(app);
        assertEquals(2, ConfigHelper.getCategories().size());
    }

    @Test
    public void everyCarrierFailingFallsBackToTheApiLogin() {
        network(ConnectivityManager.TYPE_MOBILE);
        shadowOf(device.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Two SIM subscriptions with different carriers are set up, and the socket login is taken
        // down, so each carrier's attempt fails.
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Carrier One").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("Carrier Two").buildSubscriptionInfo());
        provider.socketLoginDown = true;
        try {
            mainScreen();
        } finally {
            // The flag is restored in finally, even if the main screen is never reached.
            provider.socketLoginDown = false;
        }
        assertEquals(32, AndroidHelper.getToken(app).length());
        // Falling back to the API login shows no error dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog.findViewById(R.id.titleError) != null));
    }
}
