/*
 * Uses LocatorApplication as the Robolectric application so that Locator.from finds its Locator
 * through the Locator.Host interface. Two behaviours are checked. A lazy registration calls its
 * factory once, on the first lookup, and returns the same RequestArbiter whether the lookup starts
 * from an activity or from the application. A second registration replaces the first, and looking
 * up an unregistered type throws IllegalStateException.
 */
package ru.pelraro.mailbox.arbiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.utils.Locator;

/**
 * Services are found through the application's Locator from any context, as RequestArbiter.from
 * does; a lazily registered service is built once, on first use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RequestArbiterLocatorTest.LocatorApplication.class)
public class RequestArbiterLocatorTest {

    /**
     * Locator.Host is how Locator.from gets from a context to this application's Locator.
     */
    public static class LocatorApplication extends Application implements Locator.Host {

        private final Locator locator = new Locator();

        @Override
        public Locator getLocator() {
            return locator;
        }
    }

    @Test
    public void lazyServiceIsBuiltOnceAndFoundFromAnActivity() {
        final Application app = RuntimeEnvironment.getApplication();
        // A one-element array, so the anonymous factory can count its calls.
        final int[] created = {0};
        Locator.from(app).registerLazy(RequestArbiter.class, new Locator.ServiceFactory<RequestArbiter>() {
            @Override
            public RequestArbiter create() {
                created[0]++;
                // No ExecutorFactory is passed; these arbiters are only looked up, never given
                // commands.
                return new RequestArbiter(app, null);
            }
        });
        // Registering alone must not build the service.
        assertEquals(0, created[0]);

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The lookup starts from an activity context, yet it must reach the application's Locator.
        RequestArbiter arbiter = RequestArbiter.from(activity);

        assertSame(arbiter, RequestArbiter.from(app));
        // Both lookups share one instance, built by a single factory call.
        assertEquals(1, created[0]);
    }

    @Test
    public void registeringAgainReplacesAndMissingServiceThrows() {
        Application app = RuntimeEnvironment.getApplication();
        RequestArbiter first = new RequestArbiter(app, null);
        RequestArbiter second = new RequestArbiter(app, null);
        Locator.from(app).register(RequestArbiter.class, first);
        Locator.from(app).register(RequestArbiter.class, second);
        // The later registration wins for the same type.
        assertSame(second, RequestArbiter.from(app));

        try {
            // MailApplication's start relies on this being an IllegalStateException.
            Locator.from(app).locate(ExecutorFactory.class);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
