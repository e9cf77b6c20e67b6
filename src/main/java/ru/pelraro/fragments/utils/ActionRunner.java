package ru.pelraro.fragments.utils;

import android.app.Activity;
import android.support.annotation.Nullable;

/**
 * Runs an action that works on the screen (e.g. opens a dialog) only while the activity is there
 * and not finishing; otherwise the action is dropped.
 */
public class ActionRunner {

    @Nullable
    private final Activity mActivity;
    @Nullable
    private Runnable mAction;

    private ActionRunner(@Nullable Activity activity) {
        mActivity = activity;
    }

    public static ActionRunner with(@Nullable Activity activity) {
        return new ActionRunner(activity);
    }

    public ActionRunner setAction(Runnable action) {
        mAction = action;
        return this;
    }

    public void run() {
        if (mActivity != null && !mActivity.isFinishing() && mAction != null) {
            mAction.run();
        }
    }
}
