/*
 * Robolectric tests that schedule discount offers through DiscountIntentService's static methods
 * and check what each step leaves behind. They read the stored state straight from the preferences
 * file, using PersistantStorage's keys. alarmIntent checks the pending alarm and returns its
 * service intent, and run executes the service on that intent and returns what is posted. The
 * tests with send go one step further: they capture the service's ordered broadcast, then resend
 * it with chosen result codes and extras to check when the receiver posts.
 */
package com.cyvetix.scannedpdftoword;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class DiscountOfferTest {
    /**
     * This is the receiver permission the service is expected to put on its offer broadcast, and
     * send reuses it so the same receivers get the broadcast.
     */
    private static final String PRIVATE = "com.cyvetix.scannedpdftoword.PRIVATE";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opens the same file PersistantStorage uses. This lets the tests check the fired flag and
     * start time, which that class has no getters for.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(PersistantStorage.PREFS_NAME, Context.MODE_PRIVATE);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Checks the pending alarm and returns the service intent that it starts. */
    private Intent alarmIntent(long dueInMs) {
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // Allows 1000 ms of slack. With dueInMs 3_600_000, any trigger within a second of one hour
        // after the current elapsed time passes.
        assertEquals(SystemClock.elapsedRealtime() + dueInMs, alarm.getTriggerAtMs(), 1000);
        // The alarm's PendingIntent must start a service, not send a broadcast or open an
        // activity.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DiscountIntentService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the service on the intent, lets its broadcast reach the receiver and returns what is shown. */
    private StatusBarNotification[] run(Intent intent) {
        // Calls onHandleIntent directly on the test thread instead of going through
        // onStartCommand.
        Robolectric.buildIntentService(DiscountIntentService.class, intent).create().get().onHandleIntent(intent);
        // Idling the main looper delivers the service's ordered broadcast to its receiver before
        // the active notifications are read.
        shadowOf(getMainLooper()).idle();
        return notifications.getActiveNotifications();
    }

    private StatusBarNotification[] send(Intent offer, int resultCode) {
        // resultCode seeds the ordered broadcast's result, which the receiver checks before
        // posting.
        app.sendOrderedBroadcast(offer, PRIVATE, null, null, resultCode, null, null);
        shadowOf(getMainLooper()).idle();
        return notifications.getActiveNotifications();
    }

    private void assertOffer(StatusBarNotification shown, String text) {
        assertEquals("Today's special offer", shadowOf(shown.getNotification()).getContentTitle().toString());
        assertEquals(text, shadowOf(shown.getNotification()).getContentText().toString());
    }

    @Test
    public void launchSchedulesFcOfferAnHourAheadThatOpensMainActivity() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // setup() runs onCreate, and apply() has already put the type in memory, so "FC" is
        // readable right away.
        assertEquals("FC", prefs.getString(PersistantStorage.APP_DISCOUNT_TYPE, null));

        // The 3600 passed in onCreate becomes 3_600_000 ms here, so the scheduling delay is given
        // in seconds.
        StatusBarNotification[] shown = run(alarmIntent(3_600_000));
        assertEquals(1, shown.length);
        assertOffer(shown[0], "Are you in a hurry? Then check out our offer!");
        Intent tap = shadowOf(shown[0].getNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(DiscountIntentService.DISCOUNT_NOTIFICATION, false));
        assertEquals("FC", tap.getStringExtra(DiscountIntentService.DISCOUNT_TYPE));
    }

    @Test
    public void beOfferIsStoredDueNowAndPostedUnderIdZero() {
        DiscountIntentService.setBEDiscountNotification(app);
        assertEquals("BE", prefs.getString(PersistantStorage.APP_DISCOUNT_TYPE, null));
        assertTrue(prefs.getBoolean(PersistantStorage.APP_DISCOUNT_FIRED, false));
        // The start time is wall-clock milliseconds, not elapsed realtime.
        assertEquals(System.currentTimeMillis(), prefs.getLong(PersistantStorage.DISCOUNT_STARTED_TIME, 0), 1000);

        StatusBarNotification[] shown = run(alarmIntent(0));
        assertEquals(0, shown[0].getId());
        assertOffer(shown[0], "Have more work to do? Then check out our offer!");
    }

    @Test
    public void boughtConversionsStopTheirOffer() {
        // commit() writes synchronously, so the flag is in place before the offer is scheduled.
        prefs.edit().putBoolean(PersistantStorage.FAST_CONVERSIONS_PURCHASED, true).commit();
        DiscountIntentService.setFCDiscountNotification(app, 3600);
        // getIntent builds the service intent without going through the alarm.
        assertEquals(0, run(DiscountIntentService.getIntent(app)).length);

        // Swapping the two flags shows that the BE offer is stopped by the all-conversions flag.
        prefs.edit().putBoolean(PersistantStorage.FAST_CONVERSIONS_PURCHASED, false)
                .putBoolean(PersistantStorage.ALL_CONVERSIONS_PURCHASED, true).commit();
        DiscountIntentService.setBEDiscountNotification(app);
        assertEquals(0, run(DiscountIntentService.getIntent(app)).length);
    }

    @Test
    public void offerBroadcastNeedsPrivateAndIsPostedOnlyWhenOkAndTypedUnderItsId() {
        Object[] sent = new Object[2];
        // The subclass records the broadcast's intent and permission instead of sending it, so the
        // test can inspect the intent and resend it itself.
        DiscountIntentService service = new DiscountIntentService() {
            @Override
            public void sendOrderedBroadcast(Intent intent, String permission, BroadcastReceiver receiver,
                    Handler handler, int code, String data, Bundle extras) {
                sent[0] = intent;
                sent[1] = permission;
            }
        };
        DiscountIntentService.setFCDiscountNotification(app, 3600);
        // The intent is null here, yet the offer below carries "FC", so the service takes the type
        // from storage.
        IntentServiceController.of(service, null).create().get().onHandleIntent(null);
        Intent offer = (Intent) sent[0];
        assertEquals(PRIVATE, sent[1]);
        assertEquals(DiscountIntentService.ACTION_DISCOUNT_NOTIFICATION, offer.getAction());
        assertEquals("FC", offer.getStringExtra(DiscountIntentService.DISCOUNT_TYPE));
        assertNotNull(offer.getParcelableExtra(DiscountIntentService.DISCOUNT_NOTIFICATION));

        // With RESULT_CANCELED the receiver posts nothing.
        assertEquals(0, send(offer, Activity.RESULT_CANCELED).length);
        offer.putExtra(DiscountIntentService.DISCOUNT_NOTIFICATION_REQUEST, 7);
        // With RESULT_OK the receiver posts under the id from DISCOUNT_NOTIFICATION_REQUEST, here
        // 7.
        assertEquals(7, send(offer, Activity.RESULT_OK)[0].getId());
        // Clears the posted offer so the next length check starts from zero.
        notifications.cancelAll();
        offer.removeExtra(DiscountIntentService.DISCOUNT_TYPE);
        // Once the type extra is removed, nothing is posted even with RESULT_OK.
        assertEquals(0, send(offer, Activity.RESULT_OK).length);
    }
}
