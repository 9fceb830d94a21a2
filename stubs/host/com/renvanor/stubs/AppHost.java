/*
 * The start's host: Robolectric stands in for the Android device here (see Device). It opens the
 * launcher activity the app's manifest names; SplashScreen logs in to the provider stand-in
 * (ProviderServer, started beforehand by the start command) and opens MainActivity. The host then
 * prints what the screen shows and saves a PNG of it (target/screen.png) when Robolectric's native
 * graphics run on this machine.
 */
package com.renvanor.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AppHost {

    public static void main(String[] args) throws Exception {
        waitForProvider();
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void waitForProvider() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            try (Socket ignored = new Socket("127.0.0.1", ProviderServer.HTTP_PORT)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the provider stand-in does not answer on port " + ProviderServer.HTTP_PORT);
    }

    /** One run of the app on the Robolectric device. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h720dp")
    public static class Run {
        @Test
        public void run() {
            Device device = new Device();
            Activity splash = device.launch();
            device.waitUntil("the main screen", 30_000, () -> device.top() != splash && device.top() != null);
            // the main screen's own requests: app configuration, config list, app message
            long end = System.currentTimeMillis() + 3_000;
            while (System.currentTimeMillis() < end) device.step();

            Activity screen = device.top();
            System.out.println("Screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView());
            }
            save(screen.getWindow().getDecorView());
        }

        private static void print(View view) {
            if (!view.isShown()) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
            }
        }

        private static void save(View view) {
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                System.out.println("Saved target/screen.png");
            } catch (Throwable e) {
                System.out.println("No PNG: native graphics did not run here (" + e + ")");
            }
        }
    }
}
