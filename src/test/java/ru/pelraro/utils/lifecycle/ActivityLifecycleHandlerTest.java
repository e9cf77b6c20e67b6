/*
 * Registers an ActivityLifecycleHandler with the application and drives two activities through
 * Robolectric controllers. The test checks that the listener hears foreground and background only
 * when the app as a whole changes state, and it checks the per-activity queries along the way.
 */
package ru.pelraro.utils.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleHandlerTest {

    @Test
    public void foregroundAndBackgroundFollowTheStartedActivities() {
        ActivityLifecycleHandler handler = new ActivityLifecycleHandler();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(handler);
        final List<String> events = new ArrayList<>();
        handler.registerListener(new LifecycleCallbacks.BackgroundForegroundListener() {
            @Override
            public void onForeground(Activity activity) {
                events.add("foreground");
            }

            @Override
            public void onBackground(Activity activity) {
                events.add("background");
            }
        });

        // setup runs create, start and resume, so the first activity is on top and one foreground
        // event is recorded.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(handler.isOnTop(first.get()));
        // a second screen over the first: the app stays in the foreground
        first.pause();
        // The second activity starts before the first one stops, as on a real screen change, so at
        // least one activity is always started and no background event fires; the count stays at
        // 1.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.stop();
        assertFalse(handler.isResumed(first.get()));
        assertFalse(handler.isActivityInForeground(first.get()));
        assertTrue(handler.isOnTop(second.get()));
        assertEquals(1, events.size());

        // With both activities stopped, the second event is background.
        second.pause().stop();
        assertFalse(handler.isOnTop(second.get()));
        assertEquals(2, events.size());
        assertEquals("background", events.get(1));
        // coming back counts as a new foreground
        second.start();
        assertEquals("foreground", events.get(2));
    }
}
