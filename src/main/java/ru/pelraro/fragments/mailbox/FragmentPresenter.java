package ru.pelraro.fragments.mailbox;

import android.content.Context;

import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;

/**
 * The part of a screen that works for its fragment: access events go to the fragment, which keeps
 * them until they are done. So it can host access events in the fragment's place.
 */
public interface FragmentPresenter<V extends FragmentPresenter.View<?>> extends AccessibleFragment {

    void onAccessEvent(BaseAccessEvent event);

    void onDetachable(Detachable detachable);

    V getView();

    Context getContext();

    @Override
    default void executeAccessEvent(BaseAccessEvent event) {
        onAccessEvent(event);
    }

    @Override
    default void removeDetachable(Detachable detachable) {
        onDetachable(detachable);
    }

    /**
     * The fragment a presenter works for, showing things of the given kind.
     */
    interface View<T> {
    }
}
