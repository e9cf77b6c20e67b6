package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;

/**
 * A fragment that runs access events and keeps them until they are done.
 */
public interface AccessibleFragment {

    void executeAccessEvent(BaseAccessEvent event);

    void removeDetachable(Detachable detachable);
}
