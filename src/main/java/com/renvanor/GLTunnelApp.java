/*
 * Keeps static handles to the application and to the activity most recently created or resumed,
 * tracks whether an activity is in the foreground, and posts notifications on its own channel.
 * onCreate registers the activity callbacks, creates the channel and adds a process lifecycle
 * observer. That observer starts MessageAppService whenever the whole app returns to the
 * foreground. On API 26 and later, notify() depends on the channel created in onCreate.
 */
package com.renvanor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.config.utilities.HTMLHelper;
import com.renvanor.activities.MainActivity;
import com.renvanor.services.MessageAppService;

public class GLTunnelApp extends Application implements LifecycleObserver {

    /**
     * Starts true. It turns false when any activity is created or resumed and true when any
     * activity pauses, so it briefly reads true while one activity hands over to another.
     */
    private boolean isAppInBackground = true;
    private static GLTunnelApp instance;
    private static final String CHANNEL_ID = "CHANNEL_ID_APP";
    /**
     * Holds whichever activity was last created or resumed; pause and destroy leave it unchanged.
     */
    private static Activity activity;

    /**
     * ProcessLifecycleOwner reports ON_RESUME for the process as a whole, so this fires when the
     * app comes to the foreground, not on every activity switch.
     */
    LifecycleEventObserver lifecycleEventObserver = (lifecycleOwner, event) -> {
        if (event == Lifecycle.Event.ON_RESUME)
            MessageAppService.startMessageAppService(getApplicationContext());
    };


    @Override
    public void onCreate() {
        super.onCreate();
        // getAppInstance() returns null until this assignment has run.
        instance = this;
        setScreenOrientation();
        createNotificationChannel();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleEventObserver);
    }

    public static GLTunnelApp getAppInstance() {
        return instance;
    }

    public static Activity getActivity() {
        return activity;
    }

    private void setActivity(Activity act) {
        activity = act;
    }

    public boolean isAppInBackground() {
        return isAppInBackground;
    }

    public void setScreenOrientation() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                // Every new activity gets an unspecified orientation and starts with the soft
                // keyboard hidden.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                setActivity(activity);
                isAppInBackground = false;
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                setActivity(activity);
                isAppInBackground = false;
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                isAppInBackground = true;
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String name = getString(R.string.channel_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Tapping the notification opens MainActivity and dismisses the notification. HTML messages
     * are reduced to their rendered text first. Posting with an existing notificationId replaces
     * the earlier notification.
     */
    public static void notify(Context context, String title, String message, int notificationId) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent;

        // Every call uses request code 1 and the same MainActivity intent. FLAG_IMMUTABLE exists
        // only from API 23, so older releases use FLAG_ONE_SHOT instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);


        if (HTMLHelper.isHtml(message))
            message = String.valueOf(Html.fromHtml(message));

        Notification mNotification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentText(message)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentIntent(pendingIntent)
                .setChannelId(CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .build();

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(notificationId, mNotification);
    }

}
