package ru.pelraro.fragments.settings;

/**
 * Loads the user's ad-free subscription for the subscription screen and passes its button clicks
 * on to the screen's host.
 */
public interface SubscriptionPresenter {

    /**
     * Shows the bought subscription, or tells the view that there is none.
     */
    void loadSubscription();

    void onAnotherSubscriptionClicked();

    void onSubscriptionSettingsClicked();

    interface SubscriptionView {

        void showSubscription(SubscriptionInfo subscription, boolean isAnotherSubscriptionAvailable);

        /**
         * The subscription is not (or no longer) what the screen shows, for example nothing is
         * bought.
         */
        void onSubscriptionUpdated();

        void onAnotherSubscriptionClick();

        void onSubscriptionSettingsClick();
    }

    /**
     * A bought subscription and when its paid period ends.
     */
    class SubscriptionInfo extends Subscriptions.Subscription {
        private final long expirationDate;

        public SubscriptionInfo(Subscriptions.Subscription subscription, long expirationDate) {
            super(subscription.getSku(), subscription.getTitle(), subscription.getPrice(), subscription.getPeriod());
            this.expirationDate = expirationDate;
        }

        public long getExpirationDate() {
            return expirationDate;
        }
    }
}
