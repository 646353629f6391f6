/*
 * Wraps one private SharedPreferences file that holds the discount type, a fired flag, a start
 * time and two purchase flags. Each read supplies its own default, and each write is a separate
 * edit committed with apply().
 */
package com.cyvetix.scannedpdftoword;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored discount state and purchase flags, kept in its SharedPreferences.
 */
public class PersistantStorage {
    static final String PREFS_NAME = "persistant_storage";
    static final String APP_DISCOUNT_TYPE = "app_discount_type";
    static final String APP_DISCOUNT_FIRED = "app_discount_fired";
    static final String DISCOUNT_STARTED_TIME = "discount_started_time";
    static final String FAST_CONVERSIONS_PURCHASED = "fast_conversions_purchased";
    static final String ALL_CONVERSIONS_PURCHASED = "all_conversions_purchased";

    private final SharedPreferences prefs;

    public PersistantStorage(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getAppDiscountType() {
        // Returns an empty string, not null, when no type has been stored yet.
        return prefs.getString(APP_DISCOUNT_TYPE, "");
    }

    public void storeAppDiscountType(String type) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new type.
        prefs.edit().putString(APP_DISCOUNT_TYPE, type).apply();
    }

    public void storeAppDiscountFired(boolean fired) {
        prefs.edit().putBoolean(APP_DISCOUNT_FIRED, fired).apply();
    }

    public void storeDiscountStartedTime(long time) {
        prefs.edit().putLong(DISCOUNT_STARTED_TIME, time).apply();
    }

    /**
     * Both purchase flags read false until something else writes them; this class has no setters
     * for them.
     */
    public boolean areFastConversionsPurchased() {
        return prefs.getBoolean(FAST_CONVERSIONS_PURCHASED, false);
    }

    public boolean areAllConversionsPurchased() {
        return prefs.getBoolean(ALL_CONVERSIONS_PURCHASED, false);
    }
}
