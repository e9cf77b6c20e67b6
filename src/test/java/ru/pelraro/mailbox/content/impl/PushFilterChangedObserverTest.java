/*
 * Checks the two observers PushFilterChangedObserver builds for the push settings screens: each
 * matches the uri posted when a group or a sender filter is marked, the sender one ignores a
 * message uri, and onChanged runs the callback handed to the factory.
 */
package ru.pelraro.mailbox.content.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mailbox.content.pushfilters.PushFilterChangedObserver;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

@RunWith(RobolectricTestRunner.class)
public class PushFilterChangedObserverTest {

    /**
     * A field, not a local, because the lambdas must change it and can only capture effectively
     * final locals.
     */
    private int reloads;

    @Test
    public void markingAFilterReloadsThePushSettingsScreens() {
        ResourceObserver groups = PushFilterChangedObserver.createGroupFiltersChangeObserver(() -> reloads++);
        ResourceObserver senders = PushFilterChangedObserver.createFiltersChangeObserver(() -> reloads++);

        // the uris PushFilterEditor posts after marking a group and a sender
        Uri groupMarked = PushGroupFilterEntity.CONTENT_URI.buildUpon().appendPath("push_filter_group").appendEncodedPath("3").build();
        // The sender filter id is appended as an encoded path segment after the "push_filter_item"
        // segment.
        Uri senderMarked = PushFilterEntity.CONTENT_URI.buildUpon().appendPath("push_filter_item").appendEncodedPath("12").build();

        assertTrue(groups.isObserving(groupMarked));
        assertTrue(senders.isObserving(senderMarked));
        // Same provider authority and an item uri, yet a different table, so it does not match.
        assertFalse("a letter's change is no filter change",
                senders.isObserving(Uri.parse("content://com.my.mailbox.content/account/ann@example.org/mail_message/5")));

        // Each observer calls its own callback once, so the shared counter reaches 2.
        groups.onChanged();
        senders.onChanged();
        assertEquals(2, reloads);
    }
}
