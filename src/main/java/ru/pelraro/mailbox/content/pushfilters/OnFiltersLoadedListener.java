/*
 * Passes the result of a filter-loading command to a subscriber that is held only weakly, so a
 * pending command does not keep the subscriber alive.
 */
package ru.pelraro.mailbox.content.pushfilters;

import java.lang.ref.WeakReference;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;

public class OnFiltersLoadedListener implements CommandCompleteListener {
    private final WeakReference<Subscriber> mSubscriberRef;

    public OnFiltersLoadedListener(Subscriber subscriber) {
        mSubscriberRef = new WeakReference<>(subscriber);
    }

    @Override
    public void onCommandComplete(Command command) {
        Subscriber subscriber = mSubscriberRef.get();
        // Once the subscriber has been collected, or unsubscribe() has cleared the reference, the
        // completion is dropped silently.
        if (subscriber != null) {
            if (DatabaseCommand.statusOK(command.getResult())) {
                // On success, the result must be a CommonResponse whose object is a
                // FilterAccessor. Any other result status goes to onFiltersLoadingFailed instead.
                subscriber.onFiltersLoaded((FilterAccessor) ((AsyncDbHandler.CommonResponse) command.getResult()).getObj());
            } else {
                subscriber.onFiltersLoadingFailed();
            }
        }
    }

    public void unsubscribe() {
        mSubscriberRef.clear();
    }

    public interface Subscriber {
        void onFiltersLoaded(FilterAccessor filterAccessor);

        void onFiltersLoadingFailed();
    }
}
