package ru.pelraro.mailapp.subscription;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the user bought the ad-free subscription, as recorded on the device when a purchase was
 * confirmed. No purchase recorded means not purchased.
 */
public class SubscriptionState {

    static final String PREFS_NAME = "subscription_state";
    static final String KEY_PURCHASED = "has_purchased";

    private final SharedPreferences preferences;

    public SubscriptionState(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasPurchased() {
        return preferences.getBoolean(KEY_PURCHASED, false);
    }
}
