/*
 * A calendar month pager that can forward its work to another pager. Until setDelegate is called,
 * it behaves as a plain InfiniteViewPager but remembers the adapter, page-change listener and
 * month dates it is given. setDelegate moves those values to the delegate, along with the current
 * page and the six-week and enabled settings, and later calls are routed there. Because the values
 * are remembered, setDelegate can be called before or after the calendar configures this pager.
 */
package ru.pelraro.uikit.dialog;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.roomorama.caldroid.CaldroidFragment;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

/**
 * The calendar's own month pager, which can hand its pages to another pager (the delegate) that
 * the dialog lays out where it wants: from then on the adapter, the page-change listener, the
 * current page and the month's dates all go to the delegate, and this pager shows nothing.
 */
public class InfiniteViewPagerWithDelegate extends InfiniteViewPager {

    private InfiniteViewPager mDelegate;
    private PagerAdapter mAdapter;
    private OnPageChangeListener mPageChangeListener;
    private ArrayList<DateTime> mDatesInMonth;

    public InfiniteViewPagerWithDelegate(Context context) {
        super(context);
    }

    public InfiniteViewPagerWithDelegate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(InfiniteViewPager delegate) {
        // Read before mDelegate is assigned, so it comes from this pager; after the assignment,
        // getCurrentItem() would ask the delegate instead.
        int currentItem = getCurrentItem();
        mDelegate = delegate;
        if (mAdapter != null) {
            // Detached here so this pager no longer creates pages from the adapter that the
            // delegate now uses.
            super.setAdapter(null);
            delegate.setAdapter(mAdapter);
        }
        if (mPageChangeListener != null) {
            // Added rather than set, so listeners already on the delegate stay in place.
            delegate.addOnPageChangeListener(mPageChangeListener);
        }
        if (mDatesInMonth != null) {
            delegate.setDatesInMonth(mDatesInMonth);
        }
        delegate.setSixWeeksInCalendar(isSixWeeksInCalendar());
        delegate.setEnabled(isEnabled());
        delegate.setCurrentItem(currentItem, false);
    }

    /**
     * The listener the calendar keeps its current month in.
     */
    public CaldroidFragment.DatePageChangeListener getPageChangeListener() {
        // Returns null before any listener is set; the cast holds only when the stored listener is
        // a DatePageChangeListener.
        return (CaldroidFragment.DatePageChangeListener) mPageChangeListener;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        if (mDelegate != null) {
            mDelegate.setAdapter(adapter);
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mPageChangeListener = listener;
        if (mDelegate != null) {
            mDelegate.addOnPageChangeListener(listener);
        } else {
            super.setOnPageChangeListener(listener);
        }
    }

    @Override
    public int getCurrentItem() {
        // Reads are routed as well as writes, so the calendar's current month follows the page the
        // delegate actually shows.
        return mDelegate != null ? mDelegate.getCurrentItem() : super.getCurrentItem();
    }

    @Override
    public void setCurrentItem(int item) {
        if (mDelegate != null) {
            mDelegate.setCurrentItem(item);
        } else {
            super.setCurrentItem(item);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mDelegate != null) {
            mDelegate.setCurrentItem(item, smoothScroll);
        } else {
            super.setCurrentItem(item, smoothScroll);
        }
    }

    @Override
    public void setDatesInMonth(ArrayList<DateTime> datesInMonth) {
        mDatesInMonth = datesInMonth;
        // Kept on this pager too and stored, so a delegate set later receives the same dates.
        super.setDatesInMonth(datesInMonth);
        if (mDelegate != null) {
            mDelegate.setDatesInMonth(datesInMonth);
        }
    }

    @Override
    public void setSixWeeksInCalendar(boolean sixWeeksInCalendar) {
        // Applied to both pagers, so the value setDelegate reads back through
        // isSixWeeksInCalendar() is current; setEnabled works the same way.
        super.setSixWeeksInCalendar(sixWeeksInCalendar);
        if (mDelegate != null) {
            mDelegate.setSixWeeksInCalendar(sixWeeksInCalendar);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mDelegate != null) {
            mDelegate.setEnabled(enabled);
        }
    }
}
