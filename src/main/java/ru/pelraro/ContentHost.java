/*
 * Receives the result of a database command and hands a FilterAccessor to a NavigationHost. On a
 * successful status, the accessor taken from the response goes to both the FilterAccessorHolder
 * and the NavigationHost. On a failed status, cancellation or error, only the NavigationHost is
 * given a new empty FilterAccessor, so every outcome leaves it with an accessor.
 */
package ru.pelraro;

import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;

public class ContentHost implements CommandFuture.CommandCallback<AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long>> {

    private final NavigationHost callback;
    private final FilterSyncCommandBuilder.FilterAccessorHolder listener;

    @Override
    public void onDone(AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long> response) {
        handleResponse(response);
    }

    public ContentHost(NavigationHost callback, FilterSyncCommandBuilder.FilterAccessorHolder listener) {
        this.callback = callback;
        this.listener = listener;
    }

    public void handleResponse(AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long> response) {
        if (DatabaseCommand.statusOK(response)) {
            // A successful response must carry a FilterAccessor as its object, because the cast
            // assumes that type.
            final FilterAccessor accessor = (FilterAccessor) response.getObj();
            // The holder is updated before the host, so the host's setter runs after the holder
            // already has the new accessor.
            listener.setAccessor(accessor);
            callback.setFilterAccessor(accessor);
        } else {
            callback.setFilterAccessor(new FilterAccessor());
        }
    }
    @Override
    public void onCancelled() {
        callback.setFilterAccessor(new FilterAccessor());
    }

    @Override
    public void onError(Exception e) {
        callback.setFilterAccessor(new FilterAccessor());
    }
}
