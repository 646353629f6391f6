/*
 * Schedules and builds a one-off discount notification. The static setters store the discount type
 * ("FC" or "BE") in PersistantStorage and arm an AlarmManager alarm that starts this service. When
 * the alarm fires, onHandleIntent reads that stored type back and builds a notification that opens
 * MainActivity. It records that the discount fired and when, then sends the notification inside an
 * ordered broadcast so a receiver decides whether to post it. The stored type is the only link
 * between scheduling and handling, so it must be written before the alarm fires.
 */
package com.cyvetix.scannedpdftoword;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

public class DiscountIntentService extends IntentService {

    public static final String DISCOUNT_NOTIFICATION_REQUEST = "discount_notification_request";
    public static final String DISCOUNT_NOTIFICATION = "discount_notification";
    public static final String ACTION_DISCOUNT_NOTIFICATION = "com.cyvetix.scannedpdftoword.ACTION_SHOW_DISCOUNT_NOTIFICATION";
    public static final String DISCOUNT_TYPE = "discount_type";

    public DiscountIntentService() {
        super("DiscountService");
        // If the process dies before onHandleIntent returns, the start intent is redelivered on
        // restart, so a scheduled discount is not silently dropped.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //Create the discount notification.
        PersistantStorage ps = new PersistantStorage(this);
        String strNotificationTitle = getResources().getString(R.string.todays_special_offer);

        String strNotificationDescription = "";
        // Any stored type other than "FC" takes the BE wording, and the same two-way split is
        // repeated for both sets of extras below.
        if(ps.getAppDiscountType().equals("FC")) {
            strNotificationDescription += getResources().getString(R.string.are_u_in_a_hurry) + " ";
            strNotificationDescription += getResources().getString(R.string.then_check_out_offer);
        } else {
            strNotificationDescription += getResources().getString(R.string.have_more_work_to_do) + " ";
            strNotificationDescription += getResources().getString(R.string.then_check_out_offer);
        }

        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        // These extras tell MainActivity it was opened from the discount notification and which
        // offer to show.
        mainActivityIntent.putExtra(DISCOUNT_NOTIFICATION, true);
        if(ps.getAppDiscountType().equals("FC")) {
            mainActivityIntent.putExtra(DISCOUNT_TYPE, "FC");
        } else {
            mainActivityIntent.putExtra(DISCOUNT_TYPE, "BE");
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, a still-pending MainActivity intent from an
        // earlier notification has its extras replaced. A tap therefore always carries the latest
        // discount type.
        PendingIntent notificationIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(strNotificationTitle)
                .setContentText(strNotificationDescription)
                .setColor(getResources().getColor(R.color.red))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(notificationIntent)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

        Notification notification = builder.build();

        Intent broadcastIntent = new Intent(ACTION_DISCOUNT_NOTIFICATION);

        if(ps.getAppDiscountType().equals("FC")) {
            broadcastIntent.putExtra(DISCOUNT_TYPE, "FC");
        } else {
            broadcastIntent.putExtra(DISCOUNT_TYPE, "BE");
        }

        // Fired flag and start time are recorded here whether or not the receiver ends up posting
        // the notification.
        ps.storeAppDiscountFired(true);
        ps.storeDiscountStartedTime(System.currentTimeMillis());

        // The receiver uses this value as the notification id, so a newer discount notification
        // replaces an older one instead of stacking.
        broadcastIntent.putExtra(DISCOUNT_NOTIFICATION_REQUEST, 0);
        // Notification is Parcelable, so the fully built notification travels inside the broadcast
        // and the receiver only has to post it.
        broadcastIntent.putExtra(DISCOUNT_NOTIFICATION, notification );

        // Only holders of the PRIVATE permission receive this. The receiver requires the initial
        // result code RESULT_OK.
        sendOrderedBroadcast(broadcastIntent, "com.cyvetix.scannedpdftoword.PRIVATE", null, null, Activity.RESULT_OK, null,null);
    }

    /**
     * Both setters build their PendingIntent from this same explicit intent, so the two alarms
     * match each other.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, DiscountIntentService.class);
    }

    // triggerTime is given in seconds
    public static void setFCDiscountNotification(Context context, long triggerTime) {
        new PersistantStorage(context).storeAppDiscountType("FC");
        Intent intent = DiscountIntentService.getIntent(context);
        // Request code 0 with an equal intent gives a matching PendingIntent, so AlarmManager.set
        // replaces any discount alarm already pending rather than adding a second.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the service starts at the next wake after
        // the delay; for triggerTime 3600 that is 3,600,000 ms from now.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + triggerTime * 1000, pendingIntent);
    }

    public static void setBEDiscountNotification(Context context) {
        PersistantStorage ps = new PersistantStorage(context);
        // BE records fired and start time at scheduling as well as again when the service runs.
        ps.storeAppDiscountFired(true);
        ps.storeDiscountStartedTime(System.currentTimeMillis());
        ps.storeAppDiscountType("BE");

        Intent intent = DiscountIntentService.getIntent(context);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        // Trigger time is the current elapsed time, so the BE alarm fires as soon as AlarmManager
        // delivers it.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), pendingIntent);
    }


}
