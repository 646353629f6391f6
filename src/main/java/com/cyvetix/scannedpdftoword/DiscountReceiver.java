/*
 * Receives the ordered discount broadcast and posts the notification it carries, but only while
 * the matching purchase is missing. An "FC" type checks fast conversions, and any other non-null
 * type checks all conversions. Each post is logged as an Answers custom event.
 */
package com.cyvetix.scannedpdftoword;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class DiscountReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        PersistantStorage ps = new PersistantStorage(context);

        // The sender starts the chain at RESULT_OK; an earlier receiver in the ordered broadcast
        // that changes the result code suppresses the notification here.
        if (getResultCode() == Activity.RESULT_OK) {
            int requestCode = intent.getIntExtra(DiscountIntentService.DISCOUNT_NOTIFICATION_REQUEST, 0);
            String discountType = intent.getStringExtra(DiscountIntentService.DISCOUNT_TYPE);

            boolean sendPromo = false;
            // A broadcast without a type posts nothing.
            if(discountType != null) {
                if(discountType.equals("FC")) {
                    if(!ps.areFastConversionsPurchased()) {
                        sendPromo = true;
                        Answers.getInstance().logCustom(new CustomEvent("Promo notifications").putCustomAttribute("FC notifications", "Sent"));
                    }
                } else {
                    if(!ps.areAllConversionsPurchased()) {
                        sendPromo = true;
                        Answers.getInstance().logCustom(new CustomEvent("Promo notifications").putCustomAttribute("BE notifications", "Sent"));
                    }
                }
            }

            if (sendPromo) {
                Notification notification = intent.getParcelableExtra(DiscountIntentService.DISCOUNT_NOTIFICATION);
                NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
                // The id defaults to 0 when the extra is absent, so a repeated discount
                // notification replaces the one already shown.
                mNotificationManager.notify(requestCode, notification);
            }
        }
    }
}
