package ru.pelraro.ctrl.dialogs;

import android.support.v4.app.DialogFragment;

import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;

/**
 * An access event of a progress dialog: the dialog closes when the action is refused.
 */
public abstract class FragmentAccessEvent2<F extends DialogFragment> extends DialogFragmentAccessEvent<F> {

    private static final long serialVersionUID = -2302370599541577117L;

    protected FragmentAccessEvent2(F fragment) {
        super(fragment);
    }
}
