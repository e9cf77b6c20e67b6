/*
 * A prefetch state for a manual sync that, when run, builds a prefetch command holding one
 * background load command for the current mailbox. When that prefetch completes, the state removes
 * itself from its container. Becoming active, a folder change or pull-to-refresh each replace it
 * with a MailListInFolderState, so an interrupted manual sync is not resumed.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.content.Context;

import ru.pelraro.SyncCommandBuilder;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.prefetch.BasePrefetcher;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class ManualPrefetchState extends PrefetcherState {
    private final Context mContext;

    public ManualPrefetchState(StateContainer stateContainer, CommonDataManager dataManager, Context context, MailboxContext mailboxContext) {
        super(stateContainer, dataManager, mailboxContext);
        mContext = context;
    }

    @Override
    BasePrefetcher createCommand() {
        // Load parameters are fixed (0L, 0, 60), whatever folder or position the user is at.
        final LoadMailsParams<Long> params = new LoadMailsParams<>(getMailboxContext(), 0L, 0, 60);
        BasePrefetcher prefetcher = new ManualPrefecthCommand(mContext, getMailboxContext());
        final SyncCommandBuilder cmdBuilder = SyncCommandBuilder.fromContext(mContext)
                .withInitiator(RequestInitiator.BACKGROUND);
        prefetcher.addCommand(cmdBuilder.createLoadCommand(params));
        return prefetcher;
    }

    @Override
    void onPrefetchComplete(MailboxContext mailboxContext) {
        // With Prefetcher as the container, this pops the state: the state beneath becomes
        // current, or an IdlePrefectherState is pushed if the stack is left empty.
        nextState(mailboxContext);
    }

    @Override
    void onBecameActive(MailboxContext mailboxContext, StateContainer.Mode mode) {
        // This replaces the top entry rather than pushing, so this state is gone and cannot be
        // returned to later.
        nextState(new MailListInFolderState(getStateContainer(), getDataManager(), mailboxContext));
    }

    @Override
    void onFolderChanged(MailboxContext context, long folderId, StateContainer.Mode mode) {
        nextState(new MailListInFolderState(getStateContainer(), getDataManager(), context));
    }

    @Override
    void onPullToRefresh(MailboxContext context, StateContainer.Mode mode) {
        nextState(new MailListInFolderState(getStateContainer(), getDataManager(), context));
    }

    private static class ManualPrefecthCommand extends BasePrefetcher {
        protected ManualPrefecthCommand(Context context, MailboxContext mailboxContext) {
            super(context, mailboxContext, true);
        }
    }


}
