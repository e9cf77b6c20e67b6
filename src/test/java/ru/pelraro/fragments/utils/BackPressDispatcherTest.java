/*
 * Checks BackPressDispatcher with a plain FragmentActivity and BackFragment instances. Each
 * BackFragment counts its removeDialogs calls and gives a fixed answer. The dispatcher is built
 * with from(activity), given a default through onDefault, and then run with dispatch. The tests
 * show that the newer fragment is asked first, that a true answer stops both the older fragments
 * and the default, and that a hidden fragment is never asked.
 */
package ru.pelraro.fragments.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.ui.BackPressedCallback;

import static org.junit.Assert.assertEquals;

/**
 * The back key goes to the shown fragments first, the newest first; the default runs only when
 * none of them takes it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackPressDispatcherTest {

    @Test
    public void aFragmentThatClosesSomethingKeepsBackFromTheDefault() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BackFragment older = new BackFragment(true);
        BackFragment newer = new BackFragment(true);
        // Both fragments are added in one transaction, "newer" after "older". commitNow attaches
        // them before dispatch runs.
        activity.getSupportFragmentManager().beginTransaction().add(older, "older").add(newer, "newer").commitNow();
        AtomicInteger defaults = new AtomicInteger();

        dispatch(activity, defaults);

        assertEquals(1, newer.calls);
        // The newer fragment answered true, so the older one is never asked and the default count
        // stays at zero.
        assertEquals(0, older.calls);
        assertEquals(0, defaults.get());
    }

    @Test
    public void theDefaultRunsWhenNoFragmentTakesBack() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BackFragment idle = new BackFragment(false);
        BackFragment hidden = new BackFragment(true);
        activity.getSupportFragmentManager().beginTransaction().add(idle, "idle").add(hidden, "hidden")
                .hide(hidden).commitNow();
        AtomicInteger defaults = new AtomicInteger();

        dispatch(activity, defaults);

        assertEquals(1, idle.calls);
        assertEquals(0, hidden.calls);
        assertEquals(1, defaults.get());
    }

    private static void dispatch(FragmentActivity activity, final AtomicInteger defaults) {
        BackPressDispatcher.from(activity).onDefault(new Runnable() {
            @Override
            public void run() {
                defaults.incrementAndGet();
            }
        }).dispatch();
    }

    /**
     * Public, with a no-argument constructor, because Fragment needs one to recreate an instance.
     * consumes is fixed when the fragment is built, and calls counts removeDialogs calls.
     */
    public static class BackFragment extends Fragment implements BackPressedCallback {

        private final boolean consumes;
        int calls;

        public BackFragment() {
            this(false);
        }

        BackFragment(boolean consumes) {
            this.consumes = consumes;
        }

        @Override
        public boolean removeDialogs() {
            calls++;
            return consumes;
        }
    }
}
