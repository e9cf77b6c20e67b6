/*
 * Floating reply menu whose actions are enabled only while the host's ActivityScreenCallbacks
 * supply a MailViewFragment that reports canReply. The callbacks are looked up on attach and
 * cleared on detach.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;

import ru.pelraro.ui.ActivityScreenCallbacks;
import ru.pelraro.utils.ActivityUtils;

public class ReplyMessageMenuFragment extends FloatingMenuFragment {

    private ActivityScreenCallbacks mailViewProvider;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mailViewProvider = ActivityUtils.getCallbacks(activity, ActivityScreenCallbacks.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mailViewProvider = null;
    }

    @Override
    protected boolean isActionsEnabled() {
        return getMailViewFragment() != null && getMailViewFragment().canReply();
    }

    private MailViewFragment getMailViewFragment() {
        return mailViewProvider.getMailViewFragment();
    }

}
