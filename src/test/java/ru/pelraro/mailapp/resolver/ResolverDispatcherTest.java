/*
 * Resolves links of several schemes through ResolverDispatcher on a real RequestArbiter and checks
 * the intent action each one maps to. A scheme it does not handle gives null. The web result is
 * then applied to an OpenUrlIntent on a Robolectric activity, and the intent that activity started
 * is checked.
 */
package ru.pelraro.mailapp.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import ru.pelraro.mailapp.resolver.intents.OpenUrlIntent;
import ru.pelraro.mailbox.arbiter.ExecutorFactory;
import ru.pelraro.mailbox.arbiter.RequestArbiter;

import static org.robolectric.Shadows.shadowOf;

/**
 * A link from a plate or a push is resolved on the arbiter to the way it opens, and the screen
 * then starts that intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ResolverDispatcherTest {

    @Test
    public void resolvesLinksByKindAndOpensThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // resolve returns a future completed on the arbiter, so each get below waits up to five
        // seconds for the result.
        ResolverDispatcher dispatcher = new ResolverDispatcher(app, new RequestArbiter(app, new ExecutorFactory()));

        ResolveResult web = dispatcher.resolve("https://example.com/promo").get(5, TimeUnit.SECONDS);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // A mailto: link gives SENDTO and a tel: link gives DIAL.
        assertEquals(Intent.ACTION_SENDTO, dispatcher.resolve("mailto:user@example.com").get(5, TimeUnit.SECONDS).getAction());
        assertEquals(Intent.ACTION_DIAL, dispatcher.resolve("tel:+100").get(5, TimeUnit.SECONDS).getAction());
        // An ftp: link has no way to open, so the result is null rather than a default view.
        assertNull(dispatcher.resolve("ftp://example.com/file").get(5, TimeUnit.SECONDS));

        // Robolectric records startActivity calls instead of launching anything;
        // getNextStartedActivity then returns the recorded intent.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        web.apply(new OpenUrlIntent(activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The intent carries the link unchanged as its data.
        assertEquals(Uri.parse("https://example.com/promo"), started.getData());
    }
}
