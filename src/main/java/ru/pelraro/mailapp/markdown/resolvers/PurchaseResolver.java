/*
 * Answers "/subscriptions/has_purchased" with the purchase flag from a SubscriptionState. That
 * state is looked up through Locator on each resolve.
 */
package ru.pelraro.mailapp.markdown.resolvers;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.mailapp.markdown.variable.BooleanVariable;
import ru.pelraro.mailapp.markdown.variable.Variable;
import ru.pelraro.mailapp.subscription.SubscriptionState;
import ru.pelraro.utils.Locator;

public class PurchaseResolver extends BaseResolver {

    public PurchaseResolver(Context context) {
        super("/subscriptions/has_purchased", context);
    }

    @Nullable
    @Override
    protected Variable resolveMatch(Matcher matcher) {
        SubscriptionState subscriptionState = Locator.from(getContext()).locate(SubscriptionState.class);
        return new BooleanVariable(subscriptionState.hasPurchased());
    }
}
