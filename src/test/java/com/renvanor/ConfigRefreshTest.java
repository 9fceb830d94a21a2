/*
 * Tests how ConfigService handles a fetched config list. A 401 answer stops a running tunnel and
 * shows a dialog, a list that differs from the stored one shows a toast, and a list with no active
 * category shows a dialog that closes the app. It also tests how parseConfigs and
 * parseDefaultConfig filter, sort and carry the default over. The refresh goes through the
 * picker's update button, while the other cases call onResult or the parse methods directly with
 * JSON built by config. Listeners are added and removed through static ConfigService calls, so the
 * last test removes what it adds.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import androidx.appcompat.widget.Toolbar;

import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.models.Category;
import com.config.models.Config;
import com.config.services.ConfigService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.renvanor.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The config refresh rules (not authorized, settings updated, no configuration) and the parsing they rest on. */
public class ConfigRefreshTest extends AppTestBase {

    @Test
    public void unauthorizedListStopsTheTunnelAndSaysSo() {
        MainActivity main = mainScreen();
        choose(main, "SSH Proxy", "alice", "alice-pass");
        click(main, R.id.btnVpnSetup);
        // The tunnel must be connected first, so that the refused refresh has a tunnel to stop.
        waitForState("CONNECTED", 30_000);
        // Clearing the provider's sessions makes the refresh that follows be refused.
        provider.clearSessions();
        refresh(main);
        waitForState("DISCONNECTED", 20_000);
        device.waitUntil("the dialog", 5_000, () -> dialogTitled(R.id.titleError, "Not authorized") != null);

        // Once the main screen has ended, a 401 finds no screen to act on.
        ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu().performIdentifierAction(R.id.exitApp, 0);
        // After exitApp and a step, no screen is left.
        device.step();
        assertNull(device.top());
        // The test passes only if handling the 401 with just the app context does not throw.
        new ConfigService(app).onResult("{\"status\":401,\"data\":{}}");
    }

    @Test
    public void changedListSaysSettingsUpdated() {
        MainActivity main = mainScreen();
        device.waitUntil("the app configuration", 10_000, () -> !AndroidHelper.retrieveValue(app, "APP_CONFIG").isEmpty());
        // Renaming one config in the stored list makes the freshly fetched list differ from it.
        AndroidHelper.storeData(app, "CONFIG_KEY", AndroidHelper.retrieveValue(app, "CONFIG_KEY").replace("SSH Direct", "SSH Renamed"));
        refresh(main);
        device.waitUntil("the toast", 10_000, () -> ShadowToast.showedToast("Settings updated"));
        // The fetched list replaces the stored one, so config 1 has its provider name again.
        assertEquals("SSH Direct", ConfigHelper.getConfigById(1).getName());
    }

    @Test
    public void listWithoutActiveCategoryShowsNoConfigurationAndClosesTheApp() {
        MainActivity main = mainScreen();
        device.waitUntil("the app configuration", 10_000, () -> !AndroidHelper.retrieveValue(app, "APP_CONFIG").isEmpty());
        // Category 3 is the inactive "Off" category, so this list has no active category at all.
        new ConfigService(main).onResult("{\"status\":200,\"data\":{\"results\":[" + config(10, "ACTIVE", 3, 1, "SSH Archive", "{}") + "]}}");
        device.waitUntil("the dialog", 5_000, () -> dialogTitled(R.id.titleError, "No configuration") != null);
        dialogTitled(R.id.titleError, "No configuration").findViewById(R.id.btnDialogClose).performClick();
        device.step();
        // Closing the dialog finishes the main screen.
        assertTrue(main.isFinishing());
        assertNull(device.top());
    }

    @Test
    public void parsingDropsInactiveItemsSortsAndCarriesTheDefaultOver() {
        // Category 2 ("First", sort 1) must come before category 1 ("Second", sort 2). Category 3
        // is inactive. Category 4 is active but holds only the inactive config Six, so it does not
        // appear. Inside category 1, Two (sort 1) comes before One (sort 3).
        JsonArray list = JsonParser.parseString("["
                + config(1, "ACTIVE", 1, 3, "One", "{}") + ","
                + config(2, "ACTIVE", 1, 1, "Two", "{\"username\":\"own\"}") + ","
                + config(3, "INACTIVE", 1, 2, "Three", "{}") + ","
                + config(4, "ACTIVE", 2, 1, "Four", "{}") + ","
                + config(5, "ACTIVE", 3, 1, "Five", "{}") + ","
                + config(6, "INACTIVE", 4, 1, "Six", "{}") + "]").getAsJsonArray();
        ConfigService service = new ConfigService(app);
        // The first parse reports a change. The same list again, or an empty list, reports none.
        assertTrue(service.parseConfigs(list));
        assertFalse(service.parseConfigs(list.deepCopy()));
        assertFalse(service.parseConfigs(new JsonArray()));
        // The stored raw list still holds the inactive config Six; the filtering is done when
        // ConfigHelper.initialize reads it.
        assertTrue(AndroidHelper.retrieveValue(app, "CONFIG_KEY").contains("Six"));

        ConfigHelper.initialize(app);
        assertEquals(List.of("First", "Second"), ConfigHelper.getCategories().stream().map(Category::getName).collect(Collectors.toList()));
        assertEquals(List.of("Two", "One"), ConfigHelper.getConfigsByCategoryId(1).stream().map(Config::getName).collect(Collectors.toList()));
        assertNull(ConfigHelper.getConfigById(3));

        // An old default with u and p takes its fresh name and keeps the old credentials, unless
        // the fresh config has its own username, as config 2 does. An inactive config (3), a
        // config in an inactive category (5) or an unknown id (99) leaves no default.
        assertEquals("One u p", defaultAfterRefresh(service, 1));
        assertEquals("Two own p", defaultAfterRefresh(service, 2));
        assertNull(defaultAfterRefresh(service, 3));
        assertNull(defaultAfterRefresh(service, 5));
        assertNull(defaultAfterRefresh(service, 99));

        // Renaming one config makes parseConfigs report a change again.
        list.get(3).getAsJsonObject().addProperty("name", "Four v2");
        assertTrue(service.parseConfigs(list));

        // A listener that leaves in its callback does not keep the next one from being told.
        List<Boolean> told = new ArrayList<>();
        ConfigService.OnUpdateSuccessListener once = new ConfigService.OnUpdateSuccessListener() {
            @Override
            public void onUpdateSuccess(boolean isUpdated) {
                // The listener removes itself while being called, and the next listener must still
                // be called.
                ConfigService.removeOnResponseListener(this);
                told.add(isUpdated);
            }
        };
        ConfigService.OnUpdateSuccessListener next = told::add;
        ConfigService.addOnResponseListener(once);
        ConfigService.addOnResponseListener(next);
        // An empty answer reports no update to each listener.
        service.onResult("");
        ConfigService.removeOnResponseListener(next);
        assertEquals(List.of(false, false), told);
    }

    /** Stores an old default (with credentials) for the config id, refreshes it; its name and credentials, or null. */
    private String defaultAfterRefresh(ConfigService service, int id) {
        ConfigHelper.setConfigDefault(app, new Gson().fromJson("{\"id\":" + id + ",\"status\":\"ACTIVE\",\"category_id\":1,"
                + "\"name\":\"Old\",\"username\":\"u\",\"password\":\"p\"}", Config.class));
        service.parseDefaultConfig();
        Config fresh = ConfigHelper.getConfigDefault(app);
        // Name, username and password are joined with spaces, or the result is null when no
        // default is left.
        return fresh == null ? null : fresh.getName() + " " + fresh.getUsername() + " " + fresh.getPassword();
    }

    /** A config of the list as the provider sends it, its category embedded; extra holds more fields. */
    private static String config(int id, String status, int category, int sort, String name, String extra) {
        // Rows are indexed by category - 1 and hold status, sort order and name. For example,
        // category 1 is the active "Second" with sort 2.
        String[][] categories = {{"ACTIVE", "2", "Second"}, {"ACTIVE", "1", "First"}, {"INACTIVE", "0", "Off"}, {"ACTIVE", "0", "Empty"}};
        String[] c = categories[category - 1];
        String json = "{\"id\":" + id + ",\"status\":\"" + status + "\",\"category_id\":" + category + ",\"sort_order\":" + sort
                + ",\"name\":\"" + name + "\",\"config_mode\":\"SSH + Proxy\",\"configMode\":2,\"category\":{\"id\":" + category
                + ",\"status\":\"" + c[0] + "\",\"sort_order\":" + c[1] + ",\"name\":\"" + c[2] + "\"}";
        // The opening brace of extra is dropped and its fields are added after the others. For
        // example, {"username":"own"} gives ...,"username":"own"}, while "{}" adds nothing.
        return extra.equals("{}") ? json + "}" : json + "," + extra.substring(1);
    }

    /** The update button of the config picker. */
    private void refresh(MainActivity main) {
        click(main, R.id.configArea);
        device.step();
        dialogWith(R.id.recyclerCategory).findViewById(R.id.btnConfigUpdate).performClick();
    }
}
