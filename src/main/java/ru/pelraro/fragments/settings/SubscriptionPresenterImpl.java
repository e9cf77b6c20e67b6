package ru.pelraro.fragments.settings;

import android.content.Context;

/**
 * Shows the subscription the store reports as bought; with nothing bought the view is told the
 * subscription changed, so that its host shows the offers instead.
 */
public class SubscriptionPresenterImpl implements SubscriptionPresenter {

    private final Subscriptions subscriptions;
    private final SubscriptionView view;

    public SubscriptionPresenterImpl(Context context, SubscriptionView view) {
        this.subscriptions = new Subscriptions(context);
        this.view = view;
    }

    @Override
    public void loadSubscription() {
        SubscriptionInfo bought = subscriptions.getBought();
        if (bought == null) {
            view.onSubscriptionUpdated();
        } else {
            view.showSubscription(bought, subscriptions.getOffered().size() > 1);
        }
    }

    @Override
    public void onAnotherSubscriptionClicked() {
        view.onAnotherSubscriptionClick();
    }

    @Override
    public void onSubscriptionSettingsClicked() {
        view.onSubscriptionSettingsClick();
    }
}
