/*
 * Implements HelpersApi on top of an in-memory HelpersHolder that LocalHelpersStorage fills from
 * disk at construction, a command factory for server calls, and per-type listener lists. An update
 * changes the holder and notifies listeners at once. When the server save answers OK, the status
 * is replaced with the server's HelperRecord and the holder is written to disk. loadAll replaces
 * all statuses of a login with the server list, saves them, and notifies listeners for each loaded
 * type. Both operations return at once when the profile lacks MailFeature.HELPERS, and server
 * answers are observed on the main thread.
 */
package ru.pelraro.helpers;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.arbiter.ObservableCallbackAdapter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/** Сервис для работы с хелперами
 */
@LogConfig(logLevel = Level.D, logTag = "HelpersRepository")
public class HelpersRepository implements HelpersApi {

    // <HelperType, Listeners>
    private final SparseArray<List<StateListener>> listeners = new SparseArray<>();
    private final HelpersCommandFactory commandFactory;
    private final LocalHelpersStorage storage;
    private final CommandContext executor;
    private final HelpersHolder helpersHolder;

    /**
     * Construction reads stored states synchronously, so it can block for up to a second inside
     * LocalHelpersStorage.
     */
    public HelpersRepository(CommandContext executor, HelpersStorage storage, HelpersCommandFactory commandFactory) {
        this.commandFactory = commandFactory;
        this.storage = new LocalHelpersStorage(executor, storage);
        this.executor = executor;
        this.helpersHolder = this.storage.getHelpersHolder();
    }

    public static HelpersApi from(Context context) {
        return Locator.from(context).locate(HelpersApi.class);
    }

    /**
     * Listeners go into a plain ArrayList, so a listener added twice is called twice.
     */
    @Override
    public void addListener(int type, StateListener listener) {
        List<StateListener> typeListeners = listeners.get(type);
        if (typeListeners == null) {
            typeListeners = new ArrayList<>();
            listeners.put(type, typeListeners);
        }
        typeListeners.add(listener);
    }

    @Override
    public HelperStatus getState(MailboxContext profile, int type) {
        // Reads only the local copy; returns null when nothing is known for that login and type.
        return helpersHolder.getState(profile.getProfile().getLogin(), type);
    }

    @Override
    public void updateState(MailboxContext profile, HelperCondition condition) {
        updateStateWithCallback(profile, condition, null);
    }

    /**
     * Starts the server save, then applies the same condition locally and notifies listeners, so
     * they see the expected status before the server answers. The local result is written to disk
     * only after an OK answer. On failure the in-memory status stays as applied, and only the
     * callback hears about it.
     */
    @Override
    public void updateStateWithCallback(MailboxContext profile, HelperCondition condition, UpdateCallback callback) {
        if (!profile.isFeatureSupported(MailFeature.HELPERS)) {
            return;
        }
        String login = profile.getProfile().getLogin();
        Command<?, Object> command = commandFactory.createSaveCommand(profile, condition);
        CommandFuture<Object> future = command.execute(executor);
        CommandFuture.CommandCallback<Object> onServerAnswer = new UpdateCommandCallback(login, callback);
        future.observe(MainThreadProvider.mainThread(), onServerAnswer);
        HelperStatus newStatus = helpersHolder.updateState(login, condition);
        notifyListeners(profile, condition.getId(), newStatus);
    }

    @Override
    public void loadAll(MailboxContext profile) {
        if (!profile.isFeatureSupported(MailFeature.HELPERS)) {
            return;
        }
        Command<?, Object> command = commandFactory.createLoadCommand(profile);
        CommandFuture<Object> future = command.execute(executor);
        future.observe(MainThreadProvider.mainThreadQueued(), new LoadCallback(profile));
    }

    private void notifyListeners(MailboxContext profile, int type, HelperStatus newStatus) {
        List<StateListener> listeners = this.listeners.get(type);
        if (listeners == null) {
            return;
        }
        for (StateListener l : listeners) {
            l.onStateChanged(profile, newStatus);
        }
    }

    /**
     * Handles the answer to one save. An OK answer carrying a HelperRecord overwrites the local
     * status and requests a disk save before onSuccess; any other answer, a cancellation or an
     * error calls onFailure. The callback may be null, in which case results are applied but not
     * reported.
     */
    private class UpdateCommandCallback implements CommandFuture.CommandCallback<Object> {

        private final String login;
        private final UpdateCallback callback;

        private UpdateCommandCallback(String login, UpdateCallback callback) {
            this.login = login;
            this.callback = callback;
        }

        @Override
        public void onDone(Object o) {
            if (o instanceof CommandStatus.OK) {
                handleResult((HelperRecord) ((CommandStatus.OK) o).getData());
            } else {
                notifyFailure();
            }
        }

        @Override
        public void onCancelled() {
            notifyFailure();
        }

        @Override
        public void onError(Exception e) {
            notifyFailure();
        }

        private void handleResult(HelperRecord record) {
            helpersHolder.putState(login, record.getId(), HelpersJson.stateFromRecord(record));
            storage.saveHelpers(helpersHolder);
            if (callback != null) {
                callback.onSuccess();
            }
        }

        private void notifyFailure() {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    private class LoadCallback extends ObservableCallbackAdapter<Object> {

        private final MailboxContext profile;

        private LoadCallback(MailboxContext profile) {
            this.profile = profile;
        }

        /**
         * Answers other than OK are ignored and leave the current statuses untouched. The cast
         * assumes an OK load carries a List of HelperRecord.
         */
        @Override
        public void onDone(Object o) {
            if (o instanceof CommandStatus.OK) {
                handleLoaded((List<HelperRecord>) ((CommandStatus.OK) o).getData());
            }
        }

        /**
         * Listeners are notified only for types present in the server list; types dropped by the
         * replacement get no notification.
         */
        private void handleLoaded(List<HelperRecord> helperList) {
            SparseArray<HelperStatus> loadedStates = HelpersJson.statesFromList(helperList);
            helpersHolder.putStates(profile.getProfile().getLogin(), loadedStates);
            storage.saveHelpers(helpersHolder);
            for (int i = 0; i < loadedStates.size(); i++) {
                int type = loadedStates.keyAt(i);
                notifyListeners(profile, type, loadedStates.get(type));
            }
        }
    }

}
