package com.cyvetix.scannedpdftoword;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher. It schedules the FC discount offer one hour after the app starts.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DiscountIntentService.setFCDiscountNotification(this, 3600);
    }
}
