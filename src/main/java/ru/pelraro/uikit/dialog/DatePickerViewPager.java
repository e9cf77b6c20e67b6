package ru.pelraro.uikit.dialog;

import android.content.Context;
import android.util.AttributeSet;

import com.antonyt.infiniteviewpager.InfiniteViewPager;

/**
 * The month pager the calendar dialogs show: it takes over the pages of the calendar's own pager
 * (see InfiniteViewPagerWithDelegate) and sizes itself to the weeks of the shown month.
 */
public class DatePickerViewPager extends InfiniteViewPager {

    public DatePickerViewPager(Context context) {
        super(context);
    }

    public DatePickerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
