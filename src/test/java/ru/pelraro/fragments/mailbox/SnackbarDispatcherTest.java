/*
 * Shows messages through the dispatcher in a plain activity's content view and records each
 * message's dismissal in a list. A message set to 1500 ms is dismissed within 10 seconds of idled
 * main-looper time. An indefinite message shown afterwards is still not dismissed after another 10
 * seconds, so the list still holds only the first message.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens without a snackbar of their own (settings, filters, the attachment gallery) show
 * their messages through the dispatcher, in the screen's content.
 */
@RunWith(RobolectricTestRunner.class)
public class SnackbarDispatcherTest {

    @Test
    public void aTimedMessageGoesAfterItsTimeAndAnIndefiniteOneStays() {
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<String> dismissed = new ArrayList<>();
        // The dispatcher is obtained from the activity's content view.
        SnackbarDispatcher dispatcher = SnackbarDispatcher.from(screen.findViewById(android.R.id.content));

        dispatcher.showSnackbar(message("Saved", dismissed).setDuration(1500));
        // Ten seconds of looper time is far longer than the 1500 ms duration, so the timer has had
        // ample time to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("[Saved]", dismissed.toString());

        dispatcher.showSnackbar(message("Sending", dismissed).indefinite());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After the indefinite message, the list is unchanged: only the earlier message has been
        // dismissed.
        assertEquals("[Saved]", dismissed.toString());
    }

    private static SnackbarMessage message(final String text, final List<String> dismissed) {
        return new SnackbarMessage().setMessage(text).setCallback(new SnackbarHost.SnackBarCallbackListener() {
            @Override
            public void onDismissed() {
                // The list records messages in the order they were dismissed.
                dismissed.add(text);
            }

            @Override
            public void onShown() {
            }
        });
    }
}
