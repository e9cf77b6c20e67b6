package ru.pelraro.fragments.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions run one after the other on the main thread, each in its own message, so a click handler
 * (e.g. in the drawer) returns before they start; the rest are dropped once the activity finishes.
 */
public class ActionChain {

    private final Activity mActivity;
    private final List<Runnable> mActions = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ActionChain(Activity activity) {
        mActivity = activity;
    }

    public static ActionChain of(Activity activity) {
        return new ActionChain(activity);
    }

    public ActionChain then(Runnable action) {
        mActions.add(action);
        return this;
    }

    public void start() {
        runNext(0);
    }

    private void runNext(final int index) {
        if (index >= mActions.size()) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null && !mActivity.isFinishing()) {
                    mActions.get(index).run();
                    runNext(index + 1);
                }
            }
        });
    }
}
