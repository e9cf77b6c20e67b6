/*
 * Builds message-sync commands for the standard initiator, and on construction loads push filters
 * from the database through a batch command. When that command completes, the callback, delivered
 * on the main thread, hands it to an OnFiltersLoadedListener built around this builder as its
 * subscriber. A loaded accessor is stored in a FilterAccessorHolder that withInitiator shares with
 * every FilteredSyncCommandBuilder it creates, so those builders see filters once they are loaded.
 * This builder's own load and context commands are created without filters.
 */
package ru.pelraro;

import android.content.Context;
import android.support.annotation.UiThread;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.SyncMessagesOnPushCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseBatchCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.OnFiltersLoadedListener;

public class FilterSyncCommandBuilder extends SyncCommandBuilder implements OnFiltersLoadedListener.Subscriber {

    private final FilterAccessorHolder filterHolder = new FilterAccessorHolder();

    @UiThread
    public FilterSyncCommandBuilder(Context context) {
        super(context, RequestInitiator.STANDARD);
        loadFilters(getContext());
    }

    protected void loadFilters(Context context) {
        final Command command = DatabaseBatchCommand.createBatch(new LoadFiltersDbCommand(context));
        // The listener gets this builder as its subscriber and is handed the finished command in
        // onComplete.
        final CommandCompleteListener listener = new OnFiltersLoadedListener(this);

        command.execute(RequestArbiter.from(getContext()))
                .observe(MainThreadProvider.mainThread(), new CommandCompleteCallback<Object>() {
                    @Override
                    public void onComplete() {
                        listener.onCommandComplete(command);
                    }
                });
    }

    @Override
    public void onFiltersLoaded(FilterAccessor filterAccessor) {
        filterHolder.setAccessor(filterAccessor);
    }

    /**
     * Nothing is stored on failure, so the holder stays null and filtered builders start their own
     * filter load when they build a command.
     */
    @Override
    public void onFiltersLoadingFailed() {
    }

    @Override
    public SyncCommandBuilder withInitiator(RequestInitiator initiator) {
        // Each call returns a new builder with the requested initiator but the same holder
        // instance, so an accessor loaded later still reaches it.
        return new FilteredSyncCommandBuilder(getContext(), initiator, filterHolder);
    }

    @Override
    public SyncMessagesCommand createLoadCommand(final LoadMailsParams<Long> params) {
        validateParams(params);
        return new SyncMessagesCommand(getContext(), params);
    }

    @Override
    public SyncMessagesOnPushCommand createContextCommand(final MailboxContext pushContext) {
        // These params are built only for validateParams; the command itself receives the push
        // context directly.
        final LoadMailsParams<Long> params = new LoadMailsParams<Long>(pushContext, pushContext.getFolderId(), 0, 0);
        validateParams(params);
        return new SyncMessagesOnPushCommand(getContext(), pushContext);
    }


    @Override
    public void validateParams(LoadMailsParams params) {
        // Validation here only writes a debug line; no params are rejected.
        log.d("mRequestInitiator = null " + " params = " + params);
    }

    FilterAccessorHolder getFilterHolder() {
        return filterHolder;
    }

    public static class FilterAccessorHolder {
        /**
         * volatile, so a write from the main-thread callback is visible to readers on any thread.
         */
        private volatile FilterAccessor accessor;

        public FilterAccessor getAccessor() {
            return accessor;
        }

        public void setAccessor(FilterAccessor accessor) {
            this.accessor = accessor;
        }
    }
}
