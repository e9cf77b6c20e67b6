/*
 * Checks the placement rules for extra rows in a list adapter: which positions plates and interval
 * banners take for a given item count, and how merged rows are ordered.
 */
package ru.pelraro.fragments.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlacementRulesTest {

    /**
     * A stub adapter in which only the item count matters; creating a view holder throws, so the
     * rules may read the count but never build rows.
     */
    private static RecyclerView.Adapter<RecyclerView.ViewHolder> itemsOf(final int count) {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return count;
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Test
    public void platesGoFirstAndBannersEveryIntervalAfterTheFirstPosition() {
        ContentHost plates = new ContentHost(0, 0);
        // For two items the plate host yields positions 0 and 1.
        assertEquals(Arrays.asList(0, 1), plates.getPositions((RecyclerView.Adapter) itemsOf(2)));
        assertTrue(plates.accepts(0, 0));
        assertTrue(plates.needsRefresh());

        IntervalStrategy banners = new IntervalStrategy(2, 3, 5);
        // With three items the banner positions are 2, 6 and 10, four apart starting from 2; the
        // limit read back is the constructor's 5.
        assertEquals(Arrays.asList(2, 6, 10), banners.getPositions((RecyclerView.Adapter) itemsOf(3)));
        assertEquals(5, banners.getLimit());
        assertFalse(banners.accepts(0, 100));
    }

    @Test
    public void mergedRowsOrderByTheirKeyAndDateRowsByTime() {
        ListItem<Integer> early = new ListItem<>(0, 0, 1);
        ListItem<Integer> late = new ListItem<>(1, 0, 2);
        assertTrue(early.compareWith(late) < 0);
        assertEquals(early.getListIndex(), early.getAdapterIndex());

        // The older panel sorts first even though its third argument is 9 against 1, so the time,
        // 1000 before 2000, decides the order.
        PanelHost<Integer> older = new PanelHost<>(0, 0, 9, 1000L);
        PanelHost<Integer> newer = new PanelHost<>(1, 0, 1, 2000L);
        assertTrue(older.compareWith(newer) < 0);
    }
}
