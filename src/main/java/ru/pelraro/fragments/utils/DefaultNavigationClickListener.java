package ru.pelraro.fragments.utils;

import android.app.Activity;
import android.view.View;

/**
 * The toolbar's navigation (up) button of a screen that simply closes.
 */
public class DefaultNavigationClickListener implements View.OnClickListener {

    private final Activity mActivity;

    public DefaultNavigationClickListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        mActivity.finish();
    }
}
