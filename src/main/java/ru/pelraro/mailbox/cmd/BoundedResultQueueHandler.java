/*
 * Handles cancellation of mail-content select commands. When the select already produced a
 * message, its cancel callback is held in a bounded FIFO queue instead of firing at once. Once
 * more callbacks are queued than the configured limit, the oldest are cancelled first. Selects
 * with no usable result get the parent listener's handling.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Future;

import ru.pelraro.MailConfigProvider;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessageContent;

public class BoundedResultQueueHandler extends NoOpCommandCancelListener {
    /**
     * The oldest callback is at the head. The queue is only touched while holding this object's
     * monitor.
     */
    private final Queue<CancelCallback> pendingCallbacks = new LinkedList<>();

    @Override
    public void onCancelWithCallback(Command<?, ?> cmd, Future<?> future, CancelCallback cancelCallback) {
        if (cmd instanceof SelectMailContent) {
            AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response =
                    (AsyncDbHandler.CommonResponse) ((SelectMailContent) cmd).getResult();
            // A failed status or a missing item goes to the parent handling; only successful
            // selects with an item are kept pending.
            if (!DatabaseCommand.statusOK(response) || response.getItem() == null) {
                super.onCancelWithCallback(cmd, future, cancelCallback);
            } else {
                enqueueCallback(((SelectMailContent) cmd).getContext(), cancelCallback);
            }
        } else {
            // Any other command type is rejected outright.
            throw new IllegalArgumentException(cmd + " should be instance of SelectMailContent");
        }
    }

    private void enqueueCallback(Context context, CancelCallback cancelCallback) {
        synchronized (this) {
            pendingCallbacks.add(cancelCallback);
            // Trimming inside the same lock keeps the add and the cancel-oldest steps atomic with
            // respect to other callers.
            trimQueue(context);
        }
    }

    private void trimQueue(Context context) {
        int queueLimit = MailConfigProvider.from(context).getMailContentQueueLimit();
        // A configured limit of 0 falls back to 7; without this, the loop below would cancel every
        // queued callback.
        if (queueLimit == 0) {
            queueLimit = 7; // default limit when none is configured
        }
        // For example, with a limit of 7 and 8 callbacks queued, one poll cancels the oldest and
        // leaves 7.
        while (pendingCallbacks.size() > queueLimit) {
            pendingCallbacks.poll().cancel();
        }
    }
}
