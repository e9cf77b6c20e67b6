/*
 * Checks that AdapterGroup reports to its LogoutListener the whole selection across all registered
 * ThreadListCallbacks when one of them reports a change. For example, counts of 3 and 0 become 3
 * and 2, so the listener hears 3 → 5.
 */
package ru.pelraro.mailbox;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.Arrays;

public class AdapterGroupTest {

    @Test
    public void theListenerHearsTheChangeOfTheWholeSelection() {
        final int[] heard = new int[2];
        AdapterGroup group = new AdapterGroup(new LogoutListener() {
            @Override
            public void onSelectionCountChanged(int oldCount, int newCount) {
                heard[0] = oldCount;
                heard[1] = newCount;
            }
        });
        final int[] mails = {3};
        final int[] metaThreads = {0};
        group.register(Arrays.asList(new Adapter(mails), new Adapter(metaThreads)));

        metaThreads[0] = 2;
        // Only the change in the meta-thread adapter, 0 → 2, is reported, yet the listener must
        // hear totals that include the mails adapter's 3.
        group.onSelectionCountChanged(0, 2);

        assertArrayEquals(new int[]{3, 5}, heard);
    }

    /**
     * Reads a shared one-element array, so the test can change the count after registration.
     */
    private static class Adapter implements ThreadListCallback {
        private final int[] selected;

        Adapter(int[] selected) {
            this.selected = selected;
        }

        @Override
        public int getSelectedCount() {
            return selected[0];
        }
    }
}
