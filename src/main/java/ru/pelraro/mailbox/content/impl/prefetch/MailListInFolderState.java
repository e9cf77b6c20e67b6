/*
 * A prefetcher state that chooses, each time a command is made, between a threads prefetch and a
 * headers prefetch for its mailbox context.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.cmd.prefetch.BasePrefetcher;
import ru.pelraro.mailbox.cmd.prefetch.FolderThreadsPrefetcher;
import ru.pelraro.mailbox.cmd.prefetch.HeadersPrefetcher;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Prefetches the list of the folder on screen: its threads when the mailbox shows threads, else
 * its mail headers.
 */
public class MailListInFolderState extends PrefetcherState {

    public MailListInFolderState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext) {
        super(stateContainer, dataManager, mailboxContext);
    }

    @Override
    BasePrefetcher createCommand() {
        MailboxContext mailboxContext = getMailboxContext();
        // The mode is asked of the state container per call, so a change of mode is seen by the
        // next command.
        if (getStateContainer().getMode(mailboxContext) == StateContainer.Mode.THREAD) {
            return new FolderThreadsPrefetcher(getDataManager().getApplicationContext(), mailboxContext);
        }
        // The folder id is read from the mailbox context now; the headers prefetcher gets the data
        // manager itself, unlike the threads one.
        return new HeadersPrefetcher(getDataManager(), mailboxContext, mailboxContext.getFolderId());
    }
}
