/*
 * Checks when app messages from APP_CONFIG become dialogs through DialogMessageManager.show. A
 * type 1 or 2 text appears once, a type 3 text appears only while the VPN reports CONNECTED, and
 * type 4 or an empty text does not appear. One test relies on the real login flow and a relaunch.
 * The other feeds configs directly and pauses a bare Activity to reach the notification path.
 * Counts come from Robolectric's record of shown dialogs, which keeps dismissed ones, so shown
 * counts every appearance and showing counts only visible dialogs.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.config.helper.AndroidHelper;
import com.config.services.ConfigAppService;
import com.pridevik.VpnStatus;
import com.renvanor.activities.MainActivity;
import com.renvanor.dialogs.DialogMessageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

/** App messages by type, each shown once, and as a notification while in the background. */
public class MessagesTest extends AppTestBase {
    private static final String WELCOME = "Welcome to Renvanor VPN";

    @Test
    public void welcomeMessageShowsOnceAfterLogin() {
        MainActivity main = mainScreen();
        // Exactly one visible dialog carries the welcome text, with no duplicate.
        device.waitUntil("the welcome message", 20_000, () -> showing(WELCOME) == 1);
        // Closing the dialog leaves it in the shown list, which shown still counts.
        dialogWith(R.id.messageSuccess).findViewById(R.id.btnDialogClose).performClick();
        device.step();

        // The next start of the app fetches the app configuration and shows the messages again.
        AtomicBoolean fetched = new AtomicBoolean();
        // The flag is set on each config response, marking that the relaunch has fetched before
        // messages are checked.
        ConfigAppService.OnResponseListener listener = () -> fetched.set(true);
        ConfigAppService.addOnResponseListener(listener);
        try {
            device.launch();
            device.waitUntil("the app configuration on the next start", 20_000, () -> fetched.get() && device.top() instanceof MainActivity);
            // Extra steps give a repeated dialog the chance to appear before the counts are read.
            for (int i = 0; i < 5; i++) device.step();
        } finally {
            // The listener is registered statically, so it is removed even when the wait fails.
            ConfigAppService.removeOnResponseListener(listener);
        }
        assertNotSame(main, device.top());
        assertEquals(0, showing(WELCOME));
        // Across both starts, the welcome dialog has appeared once in total.
        assertEquals(1, shown(WELCOME));
    }

    @Test
    public void messageRulesByTypeAndBackground() {
        // A plain activity brought up to resumed serves as the context, and it is torn down in the
        // finally block.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        try {
            rules(screen);
        } finally {
            screen.pause().stop().destroy();
        }
    }

    private void rules(ActivityController<Activity> screen) {
        Context context = screen.get();
        message("First", 1);
        DialogMessageManager.show(context);
        // A second show with the same type 1 text adds nothing.
        DialogMessageManager.show(context);
        assertEquals(1, shown("First"));
        // A new text is shown again even with the same type.
        message("Second", 1);
        DialogMessageManager.show(context);
        assertEquals(1, shown("Second"));

        message("Alert", 2);
        DialogMessageManager.show(context);
        DialogMessageManager.show(context);
        assertEquals(1, shown("Alert"));

        // Type 3 waits for CONNECTED: no dialog while disconnected, then one over two calls.
        message("On VPN", 3);
        DialogMessageManager.show(context);
        assertEquals(0, shown("On VPN"));
        try {
            VpnStatus.updateStateString("CONNECTED", "");
            DialogMessageManager.show(context);
            DialogMessageManager.show(context);
        } finally {
            // The state is reset in finally, so no later check runs while connected.
            VpnStatus.updateStateString("DISCONNECTED", "");
        }
        assertEquals(1, shown("On VPN"));

        // Type 4 and an empty text add no dialog, as checked against this snapshot.
        int dialogs = ShadowDialog.getShownDialogs().size();
        message("Never", 4);
        DialogMessageManager.show(context);
        message("", 1);
        DialogMessageManager.show(context);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // In the background: a notification in place of the dialog, and the text counts as shown.
        screen.pause();
        message("Later", 1);
        DialogMessageManager.show(context);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read back by id 15 while the screen is paused.
        Notification notification = shadowOf(nm).getNotification(15);
        assertEquals("Message", shadowOf(notification).getContentTitle());
        assertEquals("Later", shadowOf(notification).getContentText());
        screen.resume();
        DialogMessageManager.show(context);
        // Back in the foreground, no dialog appears for "Later", because the notification counted
        // as shown.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    private void message(String text, int type) {
        // Replaces the whole APP_CONFIG with just the two message fields. The text is spliced in
        // unescaped, so it must hold no quotes or backslashes.
        AndroidHelper.storeData(app, "APP_CONFIG", "{\"app_message_text\":\"" + text + "\",\"app_message_type\":\"" + type + "\"}");
    }

    /** How many message dialogs with the text were shown. */
    private static int shown(String text) {
        return (int) ShadowDialog.getShownDialogs().stream().filter(dialog -> hasText(dialog, text)).count();
    }

    private static int showing(String text) {
        return (int) ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing() && hasText(dialog, text)).count();
    }

    private static boolean hasText(Dialog dialog, String text) {
        TextView message = dialog.findViewById(R.id.messageSuccess);
        // contentEquals compares the shown CharSequence whether or not it is spanned. Dialogs
        // without the view never match.
        return message != null && text.contentEquals(message.getText());
    }
}
