/*
 * Runs the whole offer flow once and prints the result, so the output can be read by eye rather
 * than asserted. The test launches MainActivity and lets an hour of looper time pass so the
 * scheduled alarm fires. It then runs the service the alarm started, idles again so its broadcast
 * reaches the receiver, and prints each active notification with what a tap would open.
 */
package com.cyvetix.scannedpdftoword;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts the app (mvn -q test -Dtest=StartApp) and plays the host's part where Robolectric does not:
 * lets the alarm's hour pass, runs the service that the alarm starts, and prints what is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // With auto-scheduling on, shadow alarms fire once the looper clock reaches their trigger
        // time instead of staying pending.
        ShadowAlarmManager.setAutoSchedule(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Advances the paused clock by exactly the 3600 seconds MainActivity asks for, which is
        // just enough for the alarm to fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(1));

        // A fired service alarm only records a start request, so the test takes that intent and
        // runs the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(DiscountIntentService.class, started).create().get().onHandleIntent(started);
        shadowOf(getMainLooper()).idle();

        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // The tap intent is printed to show the activity, flag and type that the notification
            // passes back.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("Notification " + posted.getId() + ": " + shadowOf(notification).getContentTitle()
                    + " / " + shadowOf(notification).getContentText());
            System.out.println("Tap opens " + tap.getComponent().getClassName() + " with "
                    + DiscountIntentService.DISCOUNT_NOTIFICATION + "=" + tap.getBooleanExtra(DiscountIntentService.DISCOUNT_NOTIFICATION, false)
                    + ", " + DiscountIntentService.DISCOUNT_TYPE + "=" + tap.getStringExtra(DiscountIntentService.DISCOUNT_TYPE));
        }
    }
}
