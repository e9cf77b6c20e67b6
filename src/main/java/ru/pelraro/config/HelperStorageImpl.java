/*
 * Implements helper storage by delegating to HelpersRepository, scoping every read and write to
 * the data manager's mailbox context.
 */
package ru.pelraro.config;

import android.content.Context;

import ru.pelraro.helpers.HelperCondition;
import ru.pelraro.helpers.HelperStatus;
import ru.pelraro.helpers.HelpersRepository;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class HelperStorageImpl implements HelperStorage {

    private final Context context;

    public HelperStorageImpl(Context context) {
        this.context = context;
    }

    @Override
    public HelperStatus getHelper(int id) {
        return HelpersRepository.from(context).getState(getMailboxContext(), id);
    }

    @Override
    public void setHelper(HelperCondition helperCondition) {
        HelpersRepository.from(context).updateState(getMailboxContext(), helperCondition);
    }

    /**
     * Fetched on each call rather than cached, so a change of mailbox context is picked up by the
     * next get or set.
     */
    private MailboxContext getMailboxContext() {
        return CommonDataManager.from(context).getMailboxContext();
    }
}
