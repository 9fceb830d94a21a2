/*
 * Tests DialogExitApp from the OpenVPN package on a bare activity: its texts, and that its exit
 * and minimize buttons call the cancel and click listeners and close the dialog. It also tests the
 * main screen's back-press dialog, which either sends the user to the home screen or finishes the
 * app.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.renvanor.activities.MainActivity;

import de.blinkt.openvpn.utils.DialogExitApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The OpenVPN side's exit dialog, and the back button's exit dialog of the main screen. */
public class ExitDialogTest extends AppTestBase {

    @Test
    public void openVpnExitDialogShowsItsTextsAndCallsItsListeners() {
        // A plain activity is built only to host the dialog. It is destroyed in the finally block
        // even when an assertion fails.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        try {
            exitDialog(screen.get());
        } finally {
            screen.pause().stop().destroy();
        }
    }

    private void exitDialog(Activity screen) {
        List<String> calls = new ArrayList<>();
        DialogExitApp exitDialog = new DialogExitApp(screen);
        // The exit button goes to the cancel listener and the minimize button to the click
        // listener, as the recorded calls below show.
        exitDialog.setOnCancelListener(() -> calls.add("exit"));
        exitDialog.setOnClickListener(() -> calls.add("minimize"));

        exitDialog.show("Leave", "Stop the VPN?");
        Dialog dialog = dialogWith(R.id.dialogBtnExit);
        assertEquals("Leave", text(dialog, R.id.dialogTitle));
        assertEquals("Stop the VPN?", text(dialog, R.id.dialogMessage));
        assertEquals("Exit", text(dialog, R.id.dialogBtnExit));
        assertEquals("Minimize", text(dialog, R.id.dialogBtnMinimize));
        dialog.findViewById(R.id.dialogBtnExit).performClick();
        assertEquals(List.of("exit"), calls);
        assertFalse(dialog.isShowing());

        // The Dialog found earlier is used again, so showing it a second time must bring back that
        // same instance.
        exitDialog.show("Leave", "Stop the VPN?");
        dialog.findViewById(R.id.dialogBtnMinimize).performClick();
        assertEquals(List.of("exit", "minimize"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backShowsTheExitDialogToMinimizeOrExit() {
        MainActivity main = mainScreen();
        main.onBackPressed();
        Dialog dialog = dialogWith(R.id.dialogBtnMinimize);
        assertEquals("Attention", text(dialog, R.id.dialogTitle));
        assertEquals("Do you want to exit the app or keep it running in the background?", text(dialog, R.id.dialogMessage));

        dialog.findViewById(R.id.dialogBtnMinimize).performClick();
        device.step();
        // Minimize starts the home intent, which is the last intent the device recorded.
        Intent home = device.others().get(device.others().size() - 1);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertNull(dialogWith(R.id.dialogBtnMinimize));
        // Minimizing leaves the main screen on top and unfinished.
        assertSame(main, device.top());

        main.onBackPressed();
        dialogWith(R.id.dialogBtnExit).findViewById(R.id.dialogBtnExit).performClick();
        device.step();
        // Exit finishes the main screen and leaves no screen on top.
        assertTrue(main.isFinishing());
        assertNull(device.top());
    }
}
