/*
 * Checks that promo plates from the stub server's "promo" configuration section appear in the mail
 * list only when their rules hold. setUp starts a MailServer with one account and one inbox
 * message. Each test puts its plates into the server's configuration, then startWithPlates creates
 * the app against that server, loads the configuration, signs in and polls until the inbox message
 * is rendered. The tests then read the rendered text or press a plate's button. tearDown clears
 * the billing store and stops the app's request arbiter before it stops the server.
 */
package ru.pelraro.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.my.mail.ContentAccounts;
import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.stub.server.MailServer;

/**
 * Promo plates of the configuration the server serves show at the top of the mail list when
 * their rules are met.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlatesInListTest {

    private static final String LOGIN = "user@example.test";

    private Application app;
    private MailServer server;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        server.addAccount(LOGIN, "secret");
        // The subject "Hello there" serves as the marker that the inbox has rendered:
        // startWithPlates waits for it, and the assertions compare plate text against its
        // position.
        server.addMessage(LOGIN, 0, "a@example.test", "Hello there", "text");
    }

    @After
    public void tearDown() {
        // Resets the billing store to no products and no purchases, so the purchase that the
        // subscriber test registers does not carry into later tests.
        ru.pelraro.stub.billing.BillingStore.setForTest(java.util.Collections.emptyList(), java.util.Collections.emptyList());
        // This runs before server.stop(), so the app's request work is stopped, with up to 10
        // seconds allowed, while the server still answers.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    /**
     * Builds one plate with a single rule, one black text and one "url" button titled "Open"; the
     * button test searches for that title and expects this payload's URL in the started intent.
     */
    private static JSONObject plate(String id, String text, JSONObject rule) throws Exception {
        return new JSONObject().put("id", id).put("type", "custom")
                .put("rules", new JSONArray().put(rule))
                .put("texts", new JSONArray().put(new JSONObject().put("body", text).put("color", "#000000")))
                .put("buttons", new JSONArray().put(new JSONObject().put("type", "url").put("title", "Open")
                        .put("payload", new JSONObject().put("url", "https://example.test/promo"))
                        .put("fill-color", "#ffffff").put("text-color", "#000000")));
    }

    /**
     * The bound argument becomes the key name, so counter("launch", "ever", "min", 5) yields
     * {"type":"counter","event":"launch","period":"ever","min":5}, and passing "max" gives an
     * upper limit instead.
     */
    private static JSONObject counter(String event, String period, String bound, int value) throws Exception {
        return new JSONObject().put("type", "counter").put("event", event).put("period", period).put(bound, value);
    }

    /** The app started with the server's configuration, on the mail list once the inbox shows. */
    private Activity startWithPlates(JSONObject... plates) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject plate : plates) {
            list.put(plate);
        }
        // The plates are stored on the server before the app is created, so the configuration that
        // the app downloads at start already contains them, in the order they were passed.
        server.setConfigSection("promo", new JSONObject().put("plates", list));
        // the app starts pointed at the server: its start downloads the configuration
        app = Launch.application(server);
        // Calls get() on the configuration loader before signing in, so the configuration step
        // comes before the mail list opens.
        ConfigurationRepository.from(app).getConfigLoader().get();
        ContentAccounts.signIn(app, server, LOGIN, "secret");
        Activity landed = ContentAccounts.start(app);
        // Polls for up to 30 seconds; every 50 ms it idles the main looper so posted UI work runs.
        // On timeout it returns the activity anyway, and the failing assertion then prints the
        // description.
        for (long end = System.currentTimeMillis() + 30000;
             !ContentAccounts.describe(landed).contains("Hello there") && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return landed;
    }

    @Test
    public void aPlateWhoseRuleIsMetShowsAboveTheMail() throws Exception {
        String shown = ContentAccounts.describe(startWithPlates(
                plate("promo_a", "Try the new thing", counter("impression", "ever", "max", 3))));

        assertTrue(shown, shown.contains("Try the new thing"));
        // The plate's text must come earlier in the description than the message subject.
        assertTrue(shown, shown.indexOf("Try the new thing") < shown.indexOf("Hello there"));
    }

    @Test
    public void aPlateWhoseRuleIsNotMetDoesNotShowAndTheNextOneDoes() throws Exception {
        // The first plate needs at least 5 launches, which a first start does not reach, so the
        // test expects it to be skipped while the second plate, allowed up to 3 impressions, is
        // shown.
        String shown = ContentAccounts.describe(startWithPlates(
                plate("promo_late", "Only after five launches", counter("launch", "ever", "min", 5)),
                plate("promo_b", "Second offer", counter("impression", "ever", "max", 3))));

        assertTrue(shown, shown.contains("Hello there"));
        assertFalse(shown, shown.contains("Only after five launches"));
        assertTrue(shown, shown.contains("Second offer"));
    }

    @Test
    public void pressingThePlatesButtonOpensItsLinkAndHidesIt() throws Exception {
        Activity list = startWithPlates(plate("promo_a", "Try the new thing", counter("impression", "ever", "max", 3)));

        // Searches the whole window for a visible button by its text; a null result fails with the
        // screen's description as the message.
        Button open = button(list.getWindow().getDecorView(), "Open");
        assertNotNull(ContentAccounts.describe(list), open);
        open.performClick();
        // Idles the main looper so the work posted by the click runs before the started intent and
        // the list are checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(list).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.test/promo", started.getDataString());
        String shown = ContentAccounts.describe(list);
        assertFalse(shown, shown.contains("Try the new thing"));
        assertTrue(shown, shown.contains("Hello there"));
    }

    /** A plate for subscribers shows once the store reports the ad-free subscription bought. */
    @Test
    public void aPlateForSubscribersShowsOnceTheSubscriptionIsBought() throws Exception {
        // These configuration values and the billing store are set before startWithPlates, so both
        // are in place when the app first starts.
        server.setConfigValue("allowed_ads_management", "can_buy_subscription");
        server.setConfigValue("ads_subscriptions", new JSONArray().put("no_ads_month"));
        ru.pelraro.stub.billing.BillingStore.setForTest(
                java.util.Collections.singletonList(new ru.pelraro.stub.billing.BillingStore.Product("no_ads_month", "No ads", "99", "P1M")),
                java.util.Collections.singletonList(new ru.pelraro.stub.billing.BillingStore.Purchase("no_ads_month", System.currentTimeMillis() + 86400000L)));
        // A "condition" rule instead of a counter: it holds when the variable
        // "/subscriptions/has_purchased" equals "true".
        JSONObject bought = new JSONObject().put("type", "condition").put("conditions", new JSONArray().put(new JSONObject()
                .put("variable", "/subscriptions/has_purchased").put("clause", "==").put("value", "true")));

        String shown = ContentAccounts.describe(startWithPlates(plate("subscriber", "Thanks for subscribing", bought)));

        assertTrue(shown, shown.contains("Thanks for subscribing"));
    }

    /**
     * Depth-first search: checks the view itself, then its children in index order, and returns
     * the first shown Button whose text equals text, or null. contentEquals allows the button's
     * CharSequence to be compared with the String.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
