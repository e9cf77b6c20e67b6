/*
 * Builds sync commands for a given initiator; load and push-context commands also receive a
 * FilterMessageLoader. Filters come from a FilterAccessorHolder shared with the
 * FilterSyncCommandBuilder that created this builder. If the holder is still empty, each build
 * starts its own database load of filters and hands the loader over unfiltered. That load reports
 * to a ContentHost given both the loader and the holder.
 */
package ru.pelraro;

import android.content.Context;

import ru.pelraro.FilterSyncCommandBuilder.FilterAccessorHolder;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.SyncMessagesOnPushCommand;
import ru.pelraro.mailbox.cmd.database.FilterMessageLoader;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;

public class FilteredSyncCommandBuilder extends SyncCommandBuilder {

    private final FilterAccessorHolder filterHolder;

    public FilteredSyncCommandBuilder(final Context context, final RequestInitiator requestInitiator, FilterAccessorHolder holder) {
        super(context, requestInitiator);
        filterHolder = holder;
    }

    @Override
    public SyncCommandBuilder withInitiator(RequestInitiator initiator) {
        // Keeps the shared holder, so a different initiator still sees the same filters.
        return new FilteredSyncCommandBuilder(getContext(), initiator, filterHolder);
    }

    @Override
    public SyncMessagesCommand createLoadCommand(final LoadMailsParams<Long> params) {
        validateParams(params);
        return new SyncMessagesCommand(getContext(), params, getInitiator(), createFilteredMessages(params));
    }

    @Override
    public SyncMessagesOnPushCommand createContextCommand(final MailboxContext pushContext) {
        final LoadMailsParams<Long> params = new LoadMailsParams<Long>(pushContext, pushContext.getFolderId(), 0, 0);
        validateParams(params);
        return new SyncMessagesOnPushCommand(getContext(), params, getInitiator(), createFilteredMessages(params));
    }

    /**
     * Returns the loader wrapped with filters when an accessor is present; otherwise it returns
     * the plain loader at once, without waiting for the load it has just started.
     */
    private FilterMessageLoader<MailMessage> createFilteredMessages(LoadMailsParams<Long> params) {
        FilteredMessagesLoader filterMessages = new FilteredMessagesLoader(getContext(), getInitiator(), params);

        final FilterMessageLoader<MailMessage> result;

        final FilterAccessor accessor = filterHolder.getAccessor();
        if (accessor != null) {
            result = filterMessages.withFilters(accessor);
        } else {
            LoadFiltersDbCommand accessorLoader = new LoadFiltersDbCommand(getContext());
            accessorLoader.execute(RequestArbiter.from(getContext()))
                    .observe(MainThreadProvider.immediate(), new ContentHost(filterMessages, filterHolder));
            result = filterMessages;
        }
        return result;
    }

    @Override
    public void validateParams(LoadMailsParams params) {
        // Only logs the initiator and params; nothing is rejected.
        log.d("mRequestInitiator = " + getInitiator() + " params = " + params);
    }
}
