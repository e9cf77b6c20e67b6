/*
 * Runs SafeRunnerFactory, SafeIntentResolver and SafeReceiverUtils in a TestApplication that
 * carries its own Locator. A RecordingTracker registered there as the AnalyticsListener captures
 * the names of the events the safe runner reports. The first test shows that a failing callable is
 * answered by the error callback and reported once, while a succeeding one returns its value and
 * reports nothing. The second test shows that platform lookups that find nothing give the default
 * or an empty result.
 */
package ru.pelraro.fragments.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.pelraro.analytics.AnalyticsListener;
import ru.pelraro.util.AnalyticsTracker;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.safeutils.SafeErrorCallback;
import ru.pelraro.utils.safeutils.SafeIntentResolver;
import ru.pelraro.utils.safeutils.SafeReceiverUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = SafeRunnerFactoryTest.TestApplication.class)
public class SafeRunnerFactoryTest {

    /**
     * Implements Locator.Host, so the application holds one Locator for the whole test run.
     */
    public static class TestApplication extends Application implements Locator.Host {
        private final Locator locator = new Locator();

        @Override
        public Locator getLocator() {
            return locator;
        }
    }

    /**
     * Records only event names and drops their parameters. onStart and onStop do nothing.
     */
    private static class RecordingTracker extends AnalyticsTracker {
        final List<String> events = new ArrayList<>();

        @Override
        public void trackEvent(String name, Map<String, String> params) {
            events.add(name);
        }

        @Override
        public void onStart(Context context) {
        }

        @Override
        public void onStop(Context context) {
        }
    }

    @Test
    public void failingActionIsReportedAndAnsweredByTheErrorCallback() {
        Application app = RuntimeEnvironment.getApplication();
        RecordingTracker tracker = new RecordingTracker();
        Locator.from(app).register(AnalyticsListener.class, tracker);
        final List<Throwable> errors = new ArrayList<>();
        SafeErrorCallback<Throwable, String> fallback = new SafeErrorCallback<Throwable, String>() {
            @Override
            public String call(Throwable error) {
                errors.add(error);
                return "fallback";
            }
        };

        String result = SafeRunnerFactory.createSafeRunner(app).runSafely(new Callable<String>() {
            @Override
            public String call() throws Exception {
                throw new java.io.IOException("inflate failed");
            }
        }).onError(fallback).getResult();

        assertEquals("fallback", result);
        // The callback does not get the IOException itself. It gets an error whose cause is the
        // IOException thrown by the callable.
        assertEquals("inflate failed", errors.get(0).getCause().getMessage());
        // The failure is reported under this fixed event name, not under the exception's message.
        assertEquals("WebView_Inflate_Error", tracker.events.get(0));

        String value = SafeRunnerFactory.createSafeRunner(app).runSafely(new Callable<String>() {
            @Override
            public String call() {
                return "view";
            }
        }).onError(fallback).getResult();
        assertEquals("view", value);
        // The size is still one, so the successful run added no event.
        assertEquals(1, tracker.events.size());
    }

    @Test
    public void platformLookupsThatFailGiveTheDefault() {
        Application app = RuntimeEnvironment.getApplication();
        // For a package that is not installed, the lookup gives the null default instead of
        // throwing. The installed package returns its own PackageInfo.
        PackageInfo missing = SafeIntentResolver.from(app).getPackageInfo("com.example.not.installed").withDefault(null).execute();
        assertNull(missing);
        assertEquals(app.getPackageName(), SafeIntentResolver.from(app).getPackageInfo(app.getPackageName(), 0).get().packageName);
        assertNull(SafeIntentResolver.from(app).resolveActivity(new Intent("com.example.NO_SUCH_ACTION")).withDefault(null).get());
        // The default here is null, yet an empty list comes back, so a query that matches nothing
        // does not fall back to the default.
        assertTrue(SafeIntentResolver.from(app).queryIntentActivities(new Intent("com.example.NO_SUCH_ACTION"), 0)
                .withDefault(null).get().isEmpty());

        // unregistering a receiver that was never registered throws in the platform
        SafeReceiverUtils.from(app).unregisterReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }).execute();
    }
}
