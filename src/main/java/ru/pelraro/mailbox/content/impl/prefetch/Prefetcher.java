/*
 * A signal-driven state machine for background prefetching, holding its states in a stack whose
 * top is the current state. Each public signal is wrapped in a DispatchSignal and handed to the
 * top state, which may replace, push or pop states through the StateContainer methods. Most
 * signals first stop the running command. After dispatch, if a different state is on top,
 * executeCommand starts that state's command, but only when a profile is logged in and the state
 * reports ready against this environment. Completion arrives on the main thread. It is turned into
 * onPrefetchComplete only if the state that launched the command is still on top. Battery, network
 * and connection-quality changes restart the top state's command.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.cmd.prefetch.BasePrefetcher;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

/**
 * Класс для фоновой подкачки писем
 * * Инициируется сигналами вида {@link Prefetcher#onFolderChanged(ru.pelraro.mailbox.content.MailboxContext, long)}
 * * Сигналы позволяют изменить состояние подкачки, и в случае если новое состояние требует начать подкачку, то
 * {@link ru.pelraro.mailbox.cmd.prefetch.BasePrefetcher} запускается
 * * Если при выполнении команды возникает сигнал, то подкачка останавливается через
 * {@link BasePrefetcher#stop()}, потом сигнал попадает в {@link Prefetcher#dispatchSignalToState(DispatchSignal)}
 */

@LogConfig(logLevel = Level.D, logTag = "ContentPrefetcher")
public class Prefetcher implements PrefetchSignals, PrefetcherEnvironment, StateContainer {
    private static final Log LOG = Log.getLog(Prefetcher.class);

    private final Context mContext;
    /**
     * First element is the current state. It is not left empty: the constructor pushes an idle
     * state, and the pop in nextState(MailboxContext) pushes one back when the stack empties.
     */
    private final Deque<PrefetcherState> mStack = new ArrayDeque<>();
    private final CommonDataManager mDataManager;
    private final RequestArbiter mRequestArbiter;

    private BatteryStateReceiver.BatteryState mBatteryState;
    private NetworkStateReceiver.NetworkState mNetworkState;
    private ConnectionQuality mConnectionQuality;
    /**
     * The running command and its future are set together in executeCommand. Both are cleared on
     * stop, on cancel, or when the top state's command completes; null means nothing is running.
     */
    private BasePrefetcher mCurrentCommand;
    private CommandFuture mCurrentFuture;

    public Prefetcher(Context context,
            CommonDataManager manager,
            BatteryStateReceiver.BatteryState initialBatteryState,
            NetworkStateReceiver.NetworkState initialNetworkState,
            ConnectionQuality initialConnectionState,
            RequestArbiter requestArbiter) {
        // Only the data manager is checked; the other arguments are stored as given.
        if (manager == null) {
            throw new IllegalArgumentException("dataManager == null");
        }
        mContext = context;
        mRequestArbiter = requestArbiter;
        LOG.d("Prefetcher()");
        mBatteryState = initialBatteryState;
        mNetworkState = initialNetworkState;
        mConnectionQuality = initialConnectionState;
        mDataManager = manager;
        // This must follow the mDataManager assignment because the initial idle state receives it.
        initPrefetcherState();
        LOG.d("Prefetcher() end");
    }

    private void initPrefetcherState() {
        // Guards against a second initialisation that would stack another idle state on top.
        if (!mStack.isEmpty()) {
            throw new IllegalStateException();
        }
        mStack.push(new IdlePrefectherState(this, mDataManager));
    }

    public CommonDataManager getDataManager() {
        return mDataManager;
    }

    public RequestArbiter getRequestArbiter() {
        return mRequestArbiter;
    }

    @Override
    public void onPrefetchComplete(final MailboxContext mailboxContext) {
        // Unlike the other state signals, this one does not stop the current command first, since
        // it reports a command that has finished.
        dispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState currentState) {
                currentState.onPrefetchComplete(mailboxContext);
            }
        });
    }

    @Override
    public void onBecameActive(final MailboxContext mailboxContext) {
        // Example: with ManualPrefetchState on top, the running command is stopped, the state
        // replaces itself with MailListInFolderState, and because the top changed, that new
        // state's command is started.
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState currentState) {
                currentState.onBecameActive(mailboxContext, getMode(mailboxContext));
            }
        });
    }

    @Override
    public void onFolderChanged(final MailboxContext mailboxContext, final long folderId) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState currentState) {
                currentState.onFolderChanged(mailboxContext, folderId, getMode(mailboxContext));
            }
        });
    }

    @Override
    public void onPullToRefresh(final MailboxContext mailboxContext) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState currentState) {
                currentState.onPullToRefresh(mailboxContext, getMode(mailboxContext));
            }
        });
    }

    @Override
    public void onMailOpened(final MailboxContext mailboxContext, final String mailMessageId) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState currentState) {
                currentState.onMailOpened(mailboxContext, mailMessageId);
            }
        });
    }

    @Override
    public void onPush(final MailboxContext mailboxContext, final NewMailPush newMailPush) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState currentState) {
                currentState.onPush(mailboxContext, newMailPush);
            }
        });
    }

    @Override
    public void onThreadOpened(final MailboxContext mailboxContext, final String threadId) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState currentState) {
                currentState.onThreadOpened(mailboxContext, threadId);
            }
        });
    }

    @Override
    public void onBatteryStateChanged(BatteryStateReceiver.BatteryState newState) {
        // A repeated value is ignored. Otherwise the top state stays the same, but its command is
        // stopped and executeCommand is run again, so the state's readiness check sees the new
        // battery state. A command may start even if none was running before.
        if (mBatteryState != newState) {
            stopCurrentCommand();
            mBatteryState = newState;
            executeCommand(mStack.peek());
        }
    }

    @Override
    public void onNetworkStateChanged(NetworkStateReceiver.NetworkState newState) {
        if (mNetworkState != newState) {
            stopCurrentCommand();
            mNetworkState = newState;
            executeCommand(mStack.peek());
        }
    }

    @Override
    public void onConnectionQualityChanged(ConnectionQuality newQuality) {
        if (mConnectionQuality != newQuality) {
            stopCurrentCommand();
            mConnectionQuality = newQuality;
            executeCommand(mStack.peek());
        }
    }

    @Override
    public void onLogout(final MailboxContext mailboxContext) {
        // This cancels through the future instead of calling stop(), and only when both command
        // and future are set. The logout signal then goes through the usual dispatch, which starts
        // a new command only if the top state changed and a profile is still present.
        cancelCurrentCommand();
        dispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState currentState) {
                currentState.onLogout(mailboxContext);
            }
        });
    }

    @Override
    public void onManualSync(final MailboxContext mailboxContext) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState currentState) {
                currentState.onManualSync(mContext, mailboxContext);
            }
        });
    }

    @Override
    public void onMessagesOnScreen(final MailboxContext mailboxContext, final List<String> msgIds) {
        stopCurrentAndDispatchSignalToState(new DispatchSignal() {
            @Override
            public void dispatchToState(PrefetcherState currentState) {
                currentState.onSnippetsPrefetch(mContext, mailboxContext, msgIds);
            }
        });
    }

    @Override
    public void onCancel(MailboxContext mailboxContext) {
        // The top is replaced with an idle state directly, bypassing dispatch, so no new command
        // is started.
        cancelCurrentCommand();
        nextState(new IdlePrefectherState(this, mDataManager));
    }

    /**
     * Прекратить подкачку
     */
    private void stopCurrentCommand() {
        if (mCurrentCommand != null) {
            // Fields are cleared right after stop(). A completion callback that still fires is
            // filtered only by the state-on-top check in executeCommand, not by these fields.
            mCurrentCommand.stop();
            mCurrentCommand = null;
            mCurrentFuture = null;
        }
    }

    /**
     * Отменить подкачку
     */
    private void cancelCurrentCommand(){
        // The future exists only when executeCommand started a command, so a state without a
        // command leaves nothing to cancel.
        if (mCurrentCommand != null && mCurrentFuture != null) {
            mCurrentFuture.cancel();
            mCurrentCommand = null;
            mCurrentFuture = null;
        }
    }
    /**
     * If the signal leaves the same state on top, the command stopped here is not restarted by
     * dispatch.
     */
    private void stopCurrentAndDispatchSignalToState(DispatchSignal signal) {
        stopCurrentCommand();
        dispatchSignalToState(signal);

    }

    /**
     * Before and after are compared with equals, so a replacement state equal to the old one does
     * not trigger a new command.
     */
    private void dispatchSignalToState(DispatchSignal signal) {
        final PrefetcherState currentState = mStack.peek();
        signal.dispatchToState(currentState);
        final PrefetcherState newState = mStack.peek();
        LOG.d("Switch from " + currentState.getClass().getSimpleName() + " to " + newState.getClass().getSimpleName());
        if (!currentState.equals(newState)) {
            executeCommand(newState);
        }
    }

    private void executeCommand(final PrefetcherState state) {
        // Logged in means the data manager's mailbox context has a profile. The state's readiness
        // is judged with this object as the environment, using the stored battery, network and
        // quality values.
        if (isLoggedIn() && state.isReady(this)) {
            final BasePrefetcher cmd = state.createCommand();
            if (cmd != null) {
                mCurrentCommand = cmd;
                // The command is submitted at LOW priority through the arbiter, and its completion
                // callback runs on the main-thread executor.
                mCurrentFuture = cmd.execute(mRequestArbiter, Priority.LOW).observe(MainThreadProvider.getMainThreadExecutor(),
                        new CommandCompleteCallback<Object>() {
                            @Override
                            public void onComplete() {
                                // This is an identity comparison: once a signal has replaced or
                                // popped the launching state, its completion is ignored.
                                if (state == mStack.peek()) {
                                    mCurrentCommand = null;
                                    mCurrentFuture = null;
                                    // Typically the state pops itself here, and if a different
                                    // state ends up on top, its command is started by the
                                    // dispatch.
                                    onPrefetchComplete(state.getMailboxContext());
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void nextState(PrefetcherState nextState) {
        // This swaps the top entry, so stack size is unchanged and the states below are kept.
        mStack.removeFirst();
        mStack.addFirst(nextState);
    }

    @Override
    public void nextState(MailboxContext mailboxContext) {
        // Example: for a stack of [Manual, MailListInFolder], popping leaves MailListInFolder
        // current; for a stack of [Manual] alone, it empties and an idle state is pushed.
        mStack.removeFirst();
        if (mStack.isEmpty()) {
            pushState(new IdlePrefectherState(this, mDataManager));
        }
    }

    @Override
    public void pushState(PrefetcherState newState) {
        // The previous state stays below the new one and becomes current again once the new one
        // pops itself via nextState(MailboxContext).
        mStack.addFirst(newState);
    }

    @Override
    public Mode getMode(MailboxContext mailboxContext) {
        // THREAD is chosen only if threads are enabled for the profile and the folder allows
        // threads. Either check failing gives MAIL.
        if (ThreadPreferenceActivity.isThreadsEnabledForProfile(mContext, mailboxContext.getProfile())
                && MailBoxFolder.isThreadEnabled(mailboxContext.getFolderId())) {
            return StateContainer.Mode.THREAD;
        }
        return StateContainer.Mode.MAIL;
    }

    @Override
    public BatteryStateReceiver.BatteryState getBatteryState() {
        return mBatteryState;
    }

    @Override
    public NetworkStateReceiver.NetworkState getNetworkState() {
        return mNetworkState;
    }

    @Override
    public ConnectionQuality getConnectionQuality() {
        return mConnectionQuality;
    }

    @Override
    public BaseSettingsActivity.PrefetchAttach getAttachPrefetchState() {
        // The setting is read from the context on every call, not cached.
        return SettingsActivity.getPrefetchAttach(mContext);
    }

    @VisibleForTesting
    PrefetcherState getState() {
        return mStack.peek();
    }

    @VisibleForTesting
    void setNetworkState(NetworkStateReceiver.NetworkState networkState) {
        // Unlike the on*Changed signals, these test setters neither stop nor restart any command.
        mNetworkState = networkState;
    }

    @VisibleForTesting
    void setBatteryState(BatteryStateReceiver.BatteryState batteryState) {
        mBatteryState = batteryState;
    }

    @VisibleForTesting
    void setConnectionQuality(ConnectionQuality connectionQuality) {
        mConnectionQuality = connectionQuality;
    }

    private boolean isLoggedIn() {
        return getDataManager().getMailboxContext().getProfile() != null;
    }

    boolean isIdle() {
        PrefetcherState prefetcherState = mStack.peek();
        // An empty stack is also reported as idle.
        return prefetcherState == null || prefetcherState instanceof IdlePrefectherState;
    }

    /**
     * Each signal is wrapped in one of these, so every signal goes through the same peek-before,
     * deliver and compare-after logic in dispatchSignalToState.
     */
    interface DispatchSignal {
        void dispatchToState(PrefetcherState state);
    }

}
