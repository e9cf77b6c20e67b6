package ru.pelraro.ui;

import android.support.v4.view.ViewPager;

/**
 * Passes a pager's events on to a screen and tells it once the user has moved to another page:
 * when a scroll state change says so ({@link #shouldNotifyPageChange(int)}), the screen gets the
 * page now shown ({@link #getCurrentPosition()}).
 */
public abstract class PageChangeListener implements ViewPager.OnPageChangeListener {

    private final PageChangeCallbacks mCallbacks;

    protected PageChangeListener(PageChangeCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    protected abstract boolean shouldNotifyPageChange(int state);

    protected abstract int getCurrentPosition();

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCallbacks.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        mCallbacks.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mCallbacks.onPageScrollStateChanged(state);
        if (shouldNotifyPageChange(state)) {
            mCallbacks.onPageChanged(getCurrentPosition());
        }
    }

    /**
     * The screen of the pager.
     */
    public interface PageChangeCallbacks extends ViewPager.OnPageChangeListener {

        /**
         * The user has settled on another page.
         */
        void onPageChanged(int page);
    }
}
