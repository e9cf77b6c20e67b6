package ru.pelraro.mailbox.content;

import android.support.v4.app.DialogFragment;

/**
 * An access event run for a dialog; the dialog closes when the action is refused.
 */
public abstract class DialogFragmentAccessEvent<F extends DialogFragment> extends FragmentAccessEvent<F> {

    private static final long serialVersionUID = 5930262806853437712L;

    protected DialogFragmentAccessEvent(F fragment) {
        super(fragment);
    }

    @Override
    public void onAccessDenied() {
        F fragment = getFragment();
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Marks the event as done although its action did not run (its refusal was handled in full):
     * the dialog stops keeping it, so it is not run again.
     */
    protected void setLogicallyComplete(boolean complete) {
        if (complete) {
            onEventComplete();
        }
    }
}
