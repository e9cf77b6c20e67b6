/*
 * Checks that a FilterAccessor keeps its group filters, sender filters and last action id across
 * the parcel round trip an Intent extra takes between screens, and that a group with no filter
 * from the server is on under id -1.
 */
package ru.pelraro.mailbox.content.pushfilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FilterAccessorTest {

    @Test
    public void filtersSurviveTheIntentToTheGroupScreen() {
        // Arguments: the group filters, the sender filters in order, then the last action id 42.
        FilterAccessor accessor = new FilterAccessor(
                Collections.singletonList(new PushFilter(1, PushFilter.Type.SOCIALS, null, true)),
                Arrays.asList(new PushFilter(10, PushFilter.Type.SOCIALS, "Network A", true),
                        new PushFilter(11, PushFilter.Type.SOCIALS, "Network B", false)),
                42);
        assertTrue("a sender switched off filters notifications", accessor.isEnabled());

        // as PushSettingsActivity hands the filters to SocialPushFilterActivity
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("filters", accessor).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Rebuilding the Intent from the parcel is the copy the receiving screen gets.
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The extras' class loader must be able to load FilterAccessor or the extra cannot be
        // unparceled.
        intent.setExtrasClassLoader(FilterAccessor.class.getClassLoader());
        FilterAccessor received = intent.getParcelableExtra("filters");

        // The key "social" maps to SOCIALS, the type all these filters were built with.
        PushFilter.Type type = PushFilter.Type.fromKey("social");
        assertEquals(1, received.getGroupFilter(type).getId());
        assertEquals(2, received.get(type).size());
        // Order survives: index 1 is the "Network B" filter created as off.
        assertFalse(received.get(type).get(1).getState());
        assertEquals(42, received.getLastActionId());
        // a group the server sent no filter for is shown, under an id no change can address
        assertTrue(received.getGroupFilter(PushFilter.Type.MAILINGS).getState());
        assertEquals(-1, received.getGroupFilter(PushFilter.Type.MAILINGS).getId());
        // An accessor built with nothing is not enabled.
        assertFalse(new FilterAccessor().isEnabled());
    }
}
