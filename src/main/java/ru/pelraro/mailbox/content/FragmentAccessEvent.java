package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;

/**
 * An access event run for a fragment (see {@link FragmentAccessEventBase}).
 */
public abstract class FragmentAccessEvent<F extends Fragment> extends FragmentAccessEventBase<F> {

    private static final long serialVersionUID = -3016640186244733937L;

    protected FragmentAccessEvent(F fragment) {
        super(fragment);
    }

    protected FragmentAccessEvent(F fragment, Recoverable recoverable) {
        super(fragment, recoverable);
    }
}
