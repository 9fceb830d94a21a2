/*
 * Checks the user check four ways: from the toolbar menu, by itself once the tunnel is CONNECTED,
 * through ManagerCheckUser against a local HttpServer, and by feeding replies straight to
 * CheckUser. Over the connection limit, the session is killed and a limit dialog or notification
 * follows. A kill that fails calls the stop callback. waitForDialog steps the device until the
 * expected dialog holds the expected text, so the asserts run after the background check replies.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.renvanor.activities.MainActivity;
import com.renvanor.utilities.checker.CheckUser;
import com.renvanor.utilities.checker.ManagerCheckUser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The user check from the menu and on CONNECTED, the connection limit, the kill and its failure. */
public class UserCheckTest extends AppTestBase {

    @Test
    public void menuItemChecksTheUserAndShowsTheAccountDialog() {
        MainActivity main = mainScreen();
        // The item is taken from the toolbar menu and passed straight to onOptionsItemSelected.
        MenuItem validate = ((Toolbar) main.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.validateItem);
        main.onOptionsItemSelected(validate);
        // Before a config is chosen, the default one cannot be checked, so only this toast shows.
        assertEquals("This configuration cannot check the user", ShadowToast.getTextOfLatestToast());

        choose(main, "SSH Proxy", "alice", "alice-pass");
        main.onOptionsItemSelected(validate);
        assertEquals("Checking user…", ShadowToast.getTextOfLatestToast());
        String message = waitForDialog(R.id.titleSuccess, "Account", R.id.messageSuccess, "Connections: ");
        // No tunnel is open yet, so alice's count is 0 of her limit of 2.
        assertTrue(message, message.contains("Expires on 30/06/2027") && message.contains("Days left: ")
                && message.contains("Connections: 0 of 2"));
    }

    @Test
    public void checkOnConnectedCountsTheOpenConnection() {
        MainActivity main = mainScreen();
        choose(main, "SSH Proxy", "alice", "alice-pass");
        click(main, R.id.btnVpnSetup);
        waitForState("CONNECTED", 30_000);
        // Once connected, the check runs by itself and counts the open session, giving 1 of 2.
        waitForDialog(R.id.titleSuccess, "Account", R.id.messageSuccess, "Connections: 1 of 2");
        click(main, R.id.btnVpnSetup);
        waitForState("DISCONNECTED", 20_000);
    }

    @Test
    public void overTheLimitKillsTheSessionAndShowsTheLimitDialog() {
        MainActivity main = mainScreen();
        choose(main, "SSH Proxy", "bob", "bob-pass");
        click(main, R.id.btnVpnSetup);
        waitForState("CONNECTED", 30_000);
        // bob has exactly one session open through the tunnel. The limit dialog and the kill
        // follow, and the app then tries to reconnect.
        assertEquals(1, provider.sshSessionCount("bob"));
        waitForDialog(R.id.titleError, "Connection limit", R.id.messageError, "more connections open");
        device.waitUntil("bob's session killed", 10_000, () -> provider.sshSessionCount("bob") == 0);
        waitForState("RECONNECTING", 10_000);
        click(main, R.id.btnVpnSetup);
        waitForState("DISCONNECTED", 20_000);
    }

    @Test
    public void failedKillStopsTheTunnel() throws Exception {
        // A kill reply without a result is asked again, ten times at most, before it counts as failed.
        failedKill("{\"success\":false}", 1);
        failedKill("{}", 11);
    }

    private void failedKill(String killReply, int kills) throws Exception {
        // A copy-on-write list, because the server's handler thread adds paths while the test
        // thread reads them.
        List<String> paths = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getRawPath());
            // The check reply puts count 2 over limit 1, which forces a kill. Every other path
            // gets the kill reply under test.
            byte[] body = (ex.getRequestURI().getPath().startsWith("/check/")
                    ? "{\"limit_connection\":1,\"count_connection\":2}" : killReply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            AtomicInteger stops = new AtomicInteger();
            // The user name is URL-encoded in the path, so # becomes %23 in the raw paths. The
            // callback only counts stops.
            ManagerCheckUser.start(app, "http://127.0.0.1:" + server.getAddress().getPort(), "carol#1", stops::incrementAndGet);
            device.waitUntil("the stop", 10_000, () -> stops.get() > 0);
            List<String> expected = new ArrayList<>(List.of("/check/carol%231"));
            expected.addAll(Collections.nCopies(kills, "/kill/carol%231"));
            assertEquals(expected, paths);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The limit is also reported as a notification with id 10.
            assertEquals("Connection limit", shadowOf(shadowOf(nm).getNotification(10)).getContentTitle());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void answerBuildsTheExpiryTextAndReportsTheLimit() {
        // Nothing is sent to this address here; the replies are given straight to
        // onResponseListener.
        CheckUser check = new CheckUser(app, "http://127.0.0.1:1", "u");
        List<String> dates = new ArrayList<>();
        List<String> limits = new ArrayList<>();
        check.setOnExpirationDate(dates::add);
        check.setOnLimitAccess((limit, count) -> limits.add(limit + "/" + count));

        // Numbers sent as doubles print as whole numbers, so 5.0 days gives Days left: 5, and the
        // limit callback gets 2/1.
        check.onResponseListener("{\"expiration_date\":\"30/06/2027\",\"expiration_days\":5.0,\"limit_connection\":2.0,\"count_connection\":1.0}");
        // With only a limit, the text is empty and the missing count is reported as -1.
        check.onResponseListener("{\"limit_connection\":2}");
        // Without a date, the Expires line is left out. A missing limit shows as 0 in the text but
        // is reported as -1.
        check.onResponseListener("{\"expiration_days\":0,\"count_connection\":3}");
        assertEquals(List.of("Expires on 30/06/2027\nDays left: 5\nConnections: 1 of 2", "", "Days left: 0\nConnections: 3 of 0"), dates);
        assertEquals(List.of("2/1", "2/-1", "-1/3"), limits);

        // An error reply only shows a toast; neither callback runs, so both lists keep their three
        // entries.
        check.onResponseListener("{\"error\":\"User not found\"}");
        assertEquals("User check failed: User not found", ShadowToast.getTextOfLatestToast());
        assertEquals(3, dates.size());
        assertEquals(3, limits.size());
    }

    /** Steps until a dialog with that title shows a message holding the text; the message. */
    private String waitForDialog(int titleId, String title, int messageId, String holds) {
        // dialogTitled is called again inside the condition, so the text is read from the dialog
        // showing now.
        device.waitUntil("the dialog " + title, 15_000, () -> dialogTitled(titleId, title) != null
                && text(dialogTitled(titleId, title), messageId).contains(holds));
        return text(dialogTitled(titleId, title), messageId);
    }
}
