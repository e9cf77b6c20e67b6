/*
 * Walks the activity's fragments from the end of the manager's list backwards, going into each
 * visible fragment's own child fragments before asking that fragment, and stops at the first one
 * that consumes the press. Build it with from, optionally set onDefault, then call dispatch.
 */
package ru.pelraro.fragments.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import ru.pelraro.ui.BackPressedCallback;

/**
 * Offers the back key to the activity's shown fragments, the most recently added first; the
 * default action runs only when none of them takes it.
 */
public class BackPressDispatcher {

    private final FragmentActivity mActivity;
    private Runnable mDefaultAction;

    private BackPressDispatcher(FragmentActivity activity) {
        mActivity = activity;
    }

    public static BackPressDispatcher from(FragmentActivity activity) {
        return new BackPressDispatcher(activity);
    }

    public BackPressDispatcher onDefault(Runnable action) {
        mDefaultAction = action;
        return this;
    }

    public void dispatch() {
        // dispatchTo is true once some fragment consumed the press; with no default action set, an
        // unconsumed press does nothing.
        if (!dispatchTo(mActivity.getSupportFragmentManager().getFragments()) && mDefaultAction != null) {
            mDefaultAction.run();
        }
    }

    private boolean dispatchTo(List<Fragment> fragments) {
        // Iterating from the end gives later entries in the list the first chance.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            // Null entries, detached and hidden fragments are skipped, so only fragments on screen
            // can take the key.
            if (fragment == null || !fragment.isAdded() || fragment.isHidden()) {
                continue;
            }
            // Children are asked first, so a nested fragment handles the key before its parent.
            if (dispatchTo(fragment.getChildFragmentManager().getFragments())) {
                return true;
            }
            // Only fragments implementing BackPressedCallback take part, and their removeDialogs
            // result decides whether the press is consumed.
            if (fragment instanceof BackPressedCallback && ((BackPressedCallback) fragment).removeDialogs()) {
                return true;
            }
        }
        return false;
    }
}
