package ru.pelraro.mailapp.subscription;

import android.content.Context;

import ru.pelraro.fragments.settings.Subscriptions;

/**
 * Whether the user bought the ad-free subscription: the store reports a purchase of one of the
 * offered subscriptions. No purchase means not purchased.
 */
public class SubscriptionState {

    private final Subscriptions subscriptions;

    public SubscriptionState(Context context) {
        subscriptions = new Subscriptions(context.getApplicationContext());
    }

    public boolean hasPurchased() {
        return subscriptions.getBought() != null;
    }
}
