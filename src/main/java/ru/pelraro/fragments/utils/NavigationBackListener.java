package ru.pelraro.fragments.utils;

import android.app.Activity;
import android.view.View;

/**
 * The toolbar's navigation (up) button acting as the back key, so the screen's own back handling
 * runs.
 */
public class NavigationBackListener implements View.OnClickListener {

    private final Activity mActivity;

    public NavigationBackListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        mActivity.onBackPressed();
    }
}
