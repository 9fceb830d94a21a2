/*
 * Tests the config picker: the order of its list, the default config a pick sets, and its update
 * button. It also covers how typed credentials are stripped and checked, the password visibility
 * toggle, the whitespace filter on text fields, and the colour the connect button takes from the
 * app configuration. Each test reaches the main screen through login against the provider server
 * and then works the views directly.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.config.helper.AndroidHelper;
import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridevik.VpnStatus;
import com.renvanor.activities.MainActivity;
import com.renvanor.fragments.FragmentConfig;
import com.renvanor.fragments.utils.ConfigDialog;
import com.renvanor.services.CheckerUserService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The config picker, the credentials, and the connect button's configured colour. */
public class ConfigPickTest extends AppTestBase {

    @Test
    public void pickerListsActiveConfigsInOrderAndThePickBecomesTheDefault() {
        MainActivity main = mainScreen();
        click(main, R.id.configArea);
        device.step();
        Dialog picker = dialogWith(R.id.recyclerCategory);
        // Category and config names are collected together in screen order, so a change to either
        // ordering changes this list.
        assertEquals(List.of("OpenVPN", "OpenVPN Proxy", "OpenVPN SSL", "OpenVPN SSL Payload",
                        "SSH", "SSH Proxy", "SSH SSL", "SSH SSL Payload", "HTTP Proxy", "SSH Direct"),
                texts(picker.getWindow().getDecorView(), new ArrayList<>()));
        picker.findViewById(R.id.btnConfigClose).performClick();
        device.step();

        // The provider's configs hold no credentials: one picked over a default without them.
        ConfigHelper.setConfigDefault(app, ConfigHelper.getConfigById(1));
        // Config 5 replaces the stored default config 1, and the new default reads "HTTP Proxy".
        new ConfigDialog(main).updateDefaultConfig(ConfigHelper.getConfigById(5));
        assertEquals("HTTP Proxy", ConfigHelper.getConfigDefault(app).getName());

        // Besides setting the default, the pick updates the name and the mode label shown on the
        // main screen.
        choose(main, "SSH SSL", "alice", "alice-pass");
        assertEquals("SSH SSL", ConfigHelper.getConfigDefault(app).getName());
        assertEquals("SSH SSL", ((TextView) main.findViewById(R.id.configName)).getText().toString());
        assertEquals("SSH + SSL", ((TextView) main.findViewById(R.id.configMode)).getText().toString());

        click(main, R.id.configArea);
        device.step();
        // CONFIG_KEY is removed first, so the wait below succeeds only once the update button has
        // fetched and stored the list again.
        AndroidHelper.removeValue(app, "CONFIG_KEY");
        dialogWith(R.id.recyclerCategory).findViewById(R.id.btnConfigUpdate).performClick();
        // The toast is shown at once on the click, so it is checked before any step.
        assertEquals("Looking for updates…", ShadowToast.getTextOfLatestToast());
        device.waitUntil("the config list fetched again", 10_000,
                () -> AndroidHelper.retrieveValue(app, "CONFIG_KEY").contains("SSH SSL Payload"));
    }

    @Test
    public void credentialsAreStrippedAndCheckedBeforeConnecting() {
        MainActivity main = mainScreen();
        // Connecting with no config chosen shows this toast and opens the picker, which the next
        // lines close.
        click(main, R.id.btnVpnSetup);
        assertEquals("Choose a configuration", ShadowToast.getTextOfLatestToast());
        device.step();
        dialogWith(R.id.recyclerCategory).findViewById(R.id.btnConfigClose).performClick();
        device.step();

        // Spaces and line breaks inside and around the typed values must be removed in what is
        // stored.
        choose(main, "SSH Proxy", " ali ce\n", "alice-\npass ");
        Config stored = ConfigHelper.getConfigDefault(app);
        assertEquals("alice", stored.getUsername());
        assertEquals("alice-pass", stored.getPassword());

        EditText username = main.findViewById(R.id.configUsername);
        EditText password = main.findViewById(R.id.configPassword);
        // The password starts hidden. The toggle switches to the visible variation alone, without
        // the text class bit, and a second toggle switches back.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        click(main, R.id.ic_password_toggle);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        click(main, R.id.ic_password_toggle);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        // A lone space counts as an empty username once it is stripped.
        username.setText(" ");
        click(main, R.id.btnVpnSetup);
        assertEquals("Enter your username", String.valueOf(username.getError()));
        username.setText("alice");
        password.setText("");
        click(main, R.id.btnVpnSetup);
        assertEquals("Enter your password", String.valueOf(password.getError()));
        // After both failed checks the screen has not changed, no checker service was started and
        // the VPN is still disconnected.
        device.step();
        assertSame(main, device.top());
        assertNull(device.service(CheckerUserService.class));
        assertEquals("DISCONNECTED", VpnStatus.getLastState());
    }

    @Test
    public void spaceReplacerKeepsOtherCharactersAndTheCursorAtTheEnd() {
        EditText field = new EditText(app);
        List<String> saved = new ArrayList<>();
        field.addTextChangedListener(new FragmentConfig.SpaceReplacer(field, "", saved::add));
        field.setText("john doe\n\tx");
        // Spaces and the newline are removed and the tab is kept, so the 11 characters become 9.
        // The cursor then sits at 9, and the stripped text is the last value passed to the saver.
        assertEquals("johndoe\tx", field.getText().toString());
        assertEquals(9, field.getSelectionEnd());
        assertEquals("johndoe\tx", saved.get(saved.size() - 1));
    }

    @Test
    public void connectButtonTakesTheConfiguredColourInEveryState() {
        MainActivity main = mainScreen();
        // Waits for APP_CONFIG to be stored, because the button colour is read from it.
        device.waitUntil("the app configuration", 10_000, () -> !AndroidHelper.retrieveValue(app, "APP_CONFIG").isEmpty());
        assertButtonColour(main, "#2E7D32");

        // The next configuration recolours every state again, also those the layout already had green.
        JsonObject config = JsonParser.parseString(AndroidHelper.retrieveValue(app, "APP_CONFIG")).getAsJsonObject();
        config.addProperty("buttonColor", "#AB47BC");
        AndroidHelper.storeData(app, "APP_CONFIG", config);
        // The order matters: the changed configuration is stored, then reloaded by init, then
        // applied by the fragment's onResponse.
        AppConfigHelper.init(app);
        ((FragmentConfig) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onResponse();
        assertButtonColour(main, "#AB47BC");
    }

    private static void assertButtonColour(MainActivity main, String colour) {
        StateListDrawable states = (StateListDrawable) main.findViewById(R.id.btnVpnSetup).getBackground();
        // The background must have exactly two states. Each must be a GradientDrawable with a
        // solid colour, since getColor is null otherwise.
        assertEquals(2, states.getStateCount());
        for (int i = 0; i < states.getStateCount(); i++) {
            GradientDrawable state = (GradientDrawable) states.getStateDrawable(i);
            assertNotNull(state.getColor());
            assertEquals("state " + i, Color.parseColor(colour), state.getColor().getDefaultColor());
        }
    }

    /** The category and config names in the picker, in screen order. */
    private static List<String> texts(View view, List<String> out) {
        // Only views with these two ids are collected, in depth-first child order; both ids are
        // taken to be TextViews.
        if (view.getId() == R.id.categoryName || view.getId() == R.id.configName) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
