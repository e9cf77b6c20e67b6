package ru.pelraro;

import ru.pelraro.mailapp.subscription.SubscriptionState;

/**
 * Registers the {@link SubscriptionState}: whether the ad-free subscription has been bought.
 */
class SubscriptionSetup extends LazyServiceSetup<SubscriptionState> {

    SubscriptionSetup() {
        super(SubscriptionState.class);
    }

    @Override
    public SubscriptionState create(MailApplication application) {
        return new SubscriptionState(application);
    }
}
