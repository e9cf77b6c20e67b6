package ru.pelraro.fragments.settings;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.stub.billing.BillingStore;

/**
 * The ad-free subscriptions: those the configuration offers ("ads_subscriptions", when
 * "allowed_ads_management" is can_buy_subscription) with the title, price and period the store
 * gives, and the one of them the user bought.
 */
public class Subscriptions {

    private final Context context;

    public Subscriptions(Context context) {
        this.context = context;
    }

    /**
     * The offered subscriptions the store sells; empty when the configuration allows no purchase.
     */
    public List<Subscription> getOffered() {
        Configuration configuration = ConfigurationRepository.from(context).getConfiguration();
        if (configuration.getAllowedAdsManagement() != Configuration.AdsManagement.CAN_BUY_SUBSCRIPTION) {
            return Collections.emptyList();
        }
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        for (BillingStore.Product product : BillingStore.queryProducts(configuration.getSubscriptionList())) {
            subscriptions.add(new Subscription(product.getSku(), product.getTitle(), product.getPrice(),
                    Period.from(product.getPeriod())));
        }
        return subscriptions;
    }

    /**
     * The offered subscription the user bought, or null when nothing is bought.
     */
    @Nullable
    public SubscriptionPresenter.SubscriptionInfo getBought() {
        List<Subscription> offered = getOffered();
        for (BillingStore.Purchase purchase : BillingStore.queryPurchases()) {
            for (Subscription subscription : offered) {
                if (subscription.getSku().equals(purchase.getSku())) {
                    return new SubscriptionPresenter.SubscriptionInfo(subscription, purchase.getExpirationTime());
                }
            }
        }
        return null;
    }

    public enum Period {
        MONTH(R.string.subscription_period_month),
        YEAR(R.string.subscription_period_year);

        private final int resId;

        Period(@StringRes int resId) {
            this.resId = resId;
        }

        @StringRes
        public int getResId() {
            return resId;
        }

        /**
         * From the store's ISO 8601 period: "P1Y" is a year, any other a month.
         */
        static Period from(String period) {
            return "P1Y".equals(period) ? YEAR : MONTH;
        }
    }

    public static class Subscription {
        private final String sku;
        private final String title;
        private final String price;
        private final Period period;

        public Subscription(String sku, String title, String price, Period period) {
            this.sku = sku;
            this.title = title;
            this.price = price;
            this.period = period;
        }

        public String getSku() {
            return sku;
        }

        public String getTitle() {
            return title;
        }

        public String getPrice() {
            return price;
        }

        public Period getPeriod() {
            return period;
        }
    }
}
