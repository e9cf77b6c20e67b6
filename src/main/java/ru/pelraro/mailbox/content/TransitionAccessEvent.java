package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;

/**
 * An access event handed from one screen to the next through the starting intent; the next
 * screen's fragment attaches to it.
 */
public abstract class TransitionAccessEvent<F extends Fragment> extends FragmentAccessEvent<F> {

    private static final long serialVersionUID = -1290380617316233734L;

    protected TransitionAccessEvent(F fragment) {
        super(fragment);
    }
}
