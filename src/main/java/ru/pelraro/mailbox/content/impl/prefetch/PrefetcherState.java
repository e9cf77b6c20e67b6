package ru.pelraro.mailbox.content.impl.prefetch;

import android.content.Context;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.List;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.cmd.prefetch.BasePrefetcher;
import ru.pelraro.mailbox.cmd.prefetch.MessageIdsPrefetcher;
import ru.pelraro.mailbox.cmd.prefetch.MessageNeighborsPrefetcher;
import ru.pelraro.mailbox.cmd.prefetch.ThreadMessagesPrefetcher;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.push.NewMailPush;

/**
 * One state of the background prefetch: what it loads (createCommand) and which state follows
 * each signal. By default the user's browsing leads to prefetching the shown folder, an opened
 * mail or thread, or the mails on screen, is prefetched on top of the current state, and a logout
 * stops all prefetching.
 */
public abstract class PrefetcherState {

    private final StateContainer mStateContainer;
    private final CommonDataManager mDataManager;
    private final MailboxContext mMailboxContext;

    PrefetcherState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext) {
        mStateContainer = stateContainer;
        mDataManager = dataManager;
        mMailboxContext = mailboxContext;
    }

    /**
     * The loading this state runs, or null when it loads nothing.
     */
    abstract BasePrefetcher createCommand();

    /**
     * Loading waits while the battery is low, there is no network or the connection is poor.
     */
    boolean isReady(PrefetcherEnvironment environment) {
        return environment.getBatteryState() != BatteryStateReceiver.BatteryState.LOW
                && environment.getNetworkState() != NetworkStateReceiver.NetworkState.NONE
                && environment.getConnectionQuality() != ConnectionQuality.POOR;
    }

    MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    StateContainer getStateContainer() {
        return mStateContainer;
    }

    CommonDataManager getDataManager() {
        return mDataManager;
    }

    void nextState(PrefetcherState nextState) {
        mStateContainer.nextState(nextState);
    }

    void nextState(MailboxContext mailboxContext) {
        mStateContainer.nextState(mailboxContext);
    }

    void onPrefetchComplete(MailboxContext mailboxContext) {
        nextState(new IdlePrefectherState(mStateContainer, mDataManager));
    }

    void onBecameActive(MailboxContext mailboxContext, StateContainer.Mode mode) {
        nextState(new MailListInFolderState(mStateContainer, mDataManager, mailboxContext));
    }

    void onFolderChanged(MailboxContext context, long folderId, StateContainer.Mode mode) {
        nextState(new MailListInFolderState(mStateContainer, mDataManager, context));
    }

    void onPullToRefresh(MailboxContext context, StateContainer.Mode mode) {
        nextState(new MailListInFolderState(mStateContainer, mDataManager, context));
    }

    void onMailOpened(MailboxContext mailboxContext, String mailMessageId) {
        Context context = mDataManager.getApplicationContext();
        mStateContainer.pushState(new OneShotState(mStateContainer, mDataManager, mailboxContext,
                new MessageNeighborsPrefetcher(context, mailboxContext, mailMessageId)));
    }

    void onThreadOpened(MailboxContext mailboxContext, String threadId) {
        Context context = mDataManager.getApplicationContext();
        mStateContainer.pushState(new OneShotState(mStateContainer, mDataManager, mailboxContext,
                new ThreadMessagesPrefetcher(context, mailboxContext, threadId)));
    }

    void onSnippetsPrefetch(Context context, MailboxContext mailboxContext, List<String> msgIds) {
        mStateContainer.pushState(new OneShotState(mStateContainer, mDataManager, mailboxContext,
                new MessageIdsPrefetcher(context, mailboxContext, msgIds)));
    }

    /**
     * New mail refreshes the folder on screen.
     */
    void onPush(MailboxContext mailboxContext, NewMailPush newMailPush) {
        nextState(new MailListInFolderState(mStateContainer, mDataManager, mailboxContext));
    }

    void onManualSync(Context context, MailboxContext mailboxContext) {
        mStateContainer.pushState(new ManualPrefetchState(mStateContainer, mDataManager, context, mailboxContext));
    }

    void onLogout(MailboxContext mailboxContext) {
        nextState(new IdlePrefectherState(mStateContainer, mDataManager));
    }

    /**
     * Runs one given loading, then gives way to the state below it.
     */
    private static class OneShotState extends PrefetcherState {

        private final BasePrefetcher mCommand;

        OneShotState(StateContainer stateContainer, CommonDataManager dataManager, MailboxContext mailboxContext,
                     BasePrefetcher command) {
            super(stateContainer, dataManager, mailboxContext);
            mCommand = command;
        }

        @Override
        BasePrefetcher createCommand() {
            return mCommand;
        }

        @Override
        void onPrefetchComplete(MailboxContext mailboxContext) {
            nextState(mailboxContext);
        }
    }
}
