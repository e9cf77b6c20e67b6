/*
 * Contract for reading and changing helper statuses per mailbox profile, keyed by an int helper
 * type. UpdateCallback reports the server outcome of an update, and StateListener hears status
 * changes for the type it registered.
 */
package ru.pelraro.helpers;

import ru.pelraro.mailbox.content.MailboxContext;

/** Api для работы с хелперами
 */
public interface HelpersApi {

    HelperStatus getState(MailboxContext profile, int type);

    void updateState(MailboxContext profile, HelperCondition condition);

    void updateStateWithCallback(MailboxContext profile, HelperCondition condition, UpdateCallback callback);

    void addListener(int type, StateListener listener);

    void loadAll(MailboxContext profile);

    interface UpdateCallback {
        void onSuccess();
        void onFailure();
    }

    interface StateListener {
        void onStateChanged(MailboxContext profile, HelperStatus newStatus);
    }

}
