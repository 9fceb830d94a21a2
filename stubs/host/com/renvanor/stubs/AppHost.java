/*
 * The start's host: Robolectric stands in for the Android device here. It does the host's part and
 * no more: it builds the launcher activity the app's manifest names, runs the main looper, creates
 * the services the app starts, and puts the stand-in executables in the app's native library
 * folder. SplashScreen then logs in to the provider stand-in (ProviderServer, started beforehand by
 * the start command) and opens MainActivity; the host prints what the screen shows and saves a PNG
 * of it (target/screen.png) when Robolectric's native graphics run on this machine.
 */
package com.renvanor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AppHost {

    public static void main(String[] args) throws Exception {
        waitForProvider();
        Result result = new JUnitCore().run(Device.class);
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
    public static class Device {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // Libraries such as Retrofit tell an Android VM by this name and then deliver their
            // callbacks on the main thread, as on a device.
            System.setProperty("java.vm.name", "Dalvik");
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
            StandIns.installExecutables(app);
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = start(launch);
            // Until the launcher hands over to the next screen and that screen has its data.
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                step(app);
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null) {
                    screen = start(next);
                    end = Math.min(end, System.currentTimeMillis() + 4_000);
                }
            }
            System.out.println("Screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView());
            }
            save(screen.getWindow().getDecorView());
        }

        @SuppressWarnings("unchecked")
        private static Activity start(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        /** Runs what the main looper holds and creates the services the app has started. */
        @SuppressWarnings("unchecked")
        private static void step(Application app) throws Exception {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
            Thread.sleep(50);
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
