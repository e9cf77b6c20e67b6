/*
 * Checks the subscriptions screen in two store states, each set through BillingStore.setForTest
 * before the screen opens: the product listed but not bought, and the product listed with a
 * purchase. The server configuration set in setup allows buying the subscription and names
 * no_ads_month as the ads subscription, the same id as the stub product. Each test reads the
 * screen through SignedInApp.describe and checks for or against the not-subscribed text.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import ru.pelraro.stub.billing.BillingStore;
import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The ad-free subscription, from the settings: the store sells it and the user has not bought
 * it, so the screen offers it and the app keeps its ads; only a purchase the store reports shows
 * as the user's subscription.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class SubscriptionsActivityTest {

    /**
     * Product id, title, price and period; P1M is one month in ISO 8601 period notation, which the
     * unpaid test expects shown as 99/month.
     */
    private static final BillingStore.Product NO_ADS =
            new BillingStore.Product("no_ads_month", "Mail without ads", "99", "P1M");

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        server.setConfigValue("allowed_ads_management", "can_buy_subscription");
        server.setConfigValue("ads_subscriptions", new JSONArray().put("no_ads_month"));
        app = RuntimeEnvironment.getApplication();
        SignedInApp.signIn(app, server, "user@example.test", "secret");
        SignedInApp.loadConfiguration(app);
    }

    @After
    public void stop() {
        // setForTest is a static call, so the product and purchase lists are reset to empty after
        // each test and do not carry into the next.
        BillingStore.setForTest(Collections.<BillingStore.Product>emptyList(), Collections.<BillingStore.Purchase>emptyList());
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    private Activity openFromSettings() throws Exception {
        return FromDrawer.entry(app, "subscriptions");
    }

    @Test
    public void unpaidTheSubscriptionIsOfferedAndAdsStayOn() throws Exception {
        BillingStore.setForTest(Collections.singletonList(NO_ADS), Collections.<BillingStore.Purchase>emptyList());

        Activity subscriptions = openFromSettings();
        String shown = SignedInApp.describe(subscriptions);

        assertTrue(shown, subscriptions instanceof SubscriptionsActivity);
        assertTrue(shown, shown.contains(app.getString(R.string.subscription_not_subscribed)));
        assertTrue(shown, shown.contains("Mail without ads"));
        assertTrue(shown, shown.contains("99/month"));
        // Without a purchase the ads stay enabled for the app.
        assertTrue(BaseSettingsActivity.isAdsEnabled(app));
    }

    @Test
    public void aPurchaseTheStoreReportsIsShownAsTheUsersSubscription() throws Exception {
        // The purchase's time is one day after now (86,400,000 ms).
        BillingStore.setForTest(Collections.singletonList(NO_ADS),
                Collections.singletonList(new BillingStore.Purchase("no_ads_month", System.currentTimeMillis() + 86400000L)));

        Activity subscriptions = openFromSettings();
        String shown = SignedInApp.describe(subscriptions);

        assertTrue(shown, shown.contains("Mail without ads"));
        assertFalse(shown, shown.contains(app.getString(R.string.subscription_not_subscribed)));
        // A subscribed user gets the subscription settings button, found by its label.
        assertNotNull(shown, SignedInApp.find(subscriptions, app.getString(R.string.subscription_settings_button)));
    }
}
