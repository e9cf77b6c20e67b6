package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.mailbox.content.BaseAccessEvent;

/**
 * A fragment without a view that runs its activity's access events, so they are kept and
 * detached along with a fragment's life.
 */
public class AccessorFragment extends BaseMailboxFragment {

    public void handleAccessEvent(BaseAccessEvent<?> event) {
        executeAccessEvent(event);
    }

    public void dispatchAccessEvent(BaseAccessEvent<?> event) {
        handleAccessEvent(event);
    }
}
