package ru.pelraro.mailbox.content;

import android.arch.lifecycle.Lifecycle;
import android.support.v4.app.FragmentActivity;

import ru.pelraro.MailApplication;

/**
 * Passes while the activity is resumed, so nothing is shown over a screen the user has left.
 */
public class ActivityAccess extends ContextualAccess {

    private final FragmentActivity mActivity;

    public ActivityAccess(FragmentActivity activity) {
        super(null);
        mActivity = activity;
    }

    @Override
    public void checkAccess() throws ActivityNotResumedException {
        // the app's lifecycle handler counts the activity resumed from its onResume on, when the
        // work deferred until then is replayed
        if (!mActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                && !((MailApplication) mActivity.getApplication()).getLifecycleHandler().isResumed(mActivity)) {
            throw new ActivityNotResumedException();
        }
    }

    public static class ActivityNotResumedException extends AccessibilityException {

        private static final long serialVersionUID = 6031286384958436532L;
    }
}
