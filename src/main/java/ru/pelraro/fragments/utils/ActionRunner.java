package ru.pelraro.fragments.utils;

import android.app.Activity;

/**
 * Runs an action that needs a screen only while that screen is still there: nothing runs for a
 * fragment already detached (no activity) or for an activity that is finishing.
 */
public class ActionRunner {

    private final Activity activity;
    private Runnable action;

    private ActionRunner(Activity activity) {
        this.activity = activity;
    }

    public static ActionRunner with(Activity activity) {
        return new ActionRunner(activity);
    }

    public ActionRunner setAction(Runnable action) {
        this.action = action;
        return this;
    }

    public void run() {
        if (action != null && activity != null && !activity.isFinishing()) {
            action.run();
        }
    }
}
