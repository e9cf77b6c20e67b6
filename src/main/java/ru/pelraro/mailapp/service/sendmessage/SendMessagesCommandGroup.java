/*
 * Sends the queued outgoing messages one at a time as a composite command. It starts by loading
 * the first pending send-params record, finds a mailbox context whose login matches it, and adds a
 * transport send command for it. onExecuteCommand then routes each finished child to a handler. A
 * success deletes the record, and that delete's row count triggers loading the next record; errors
 * are saved as a state, notified, and either reload the queue head or schedule a network job. The
 * fields params, listener and sendCommand are replaced for each message, and the group's result is
 * the number of messages sent.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.accounts.Account;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.my.mail.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailapp.service.SendMailServiceScheduler;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.NavigationHost;
import ru.pelraro.mailbox.cmd.SendMailCallbackTarget;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.database.SerialExecutionCommand;
import ru.pelraro.mailbox.cmd.sendmessage.ChangeMessagePersistParamsStateCmd;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.FinishSendQueueCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SelectFirstSendMessagePersistParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.SyncCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.SendMessageProgressDetachableStatus;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.NetworkUtils;

@LogConfig(logLevel = Level.D, logTag = "SendMessagesCommandGroup")
public class SendMessagesCommandGroup extends CompositeCommand implements NavigationHost {

    private static final Log LOG = Log.getLog(SendMessagesCommandGroup.class);

    /**
     * The record currently being sent. It is volatile so that getParams and acquireParams see the
     * latest value, and onQueueEmpty sets it back to null.
     */
    private volatile SendMessagePersistParamsImpl params;
    private Context context;
    /**
     * The transport command for the current message; onExecuteCommand matches it by identity
     * because its concrete type depends on the transport.
     */
    private SendMailCallbackTarget sendCommand;
    private DataManager dataManager;
    /**
     * Replaced by the count in every first-params response and reduced by one when the queue turns
     * out to be empty.
     */
    private int queueSize;
    /**
     * Incremented only in onSent and returned as the group's result by reportResult.
     */
    private int sentCount;
    /**
     * The last record that hit a skippable error; onQueueEmpty uses it to build the final
     * notification instead of SENT.
     */
    private SendMessagePersistParamsImpl lastFailedParams;
    /**
     * Once set it is never cleared within this group, so every later selection command is built
     * with true.
     */
    private boolean hasSkippableError;
    private volatile boolean alreadyDone = false;
    private SendingMailProgressListener listener;
    /**
     * Never reset within this group, so after one SCHEDULE-reason message every later success or
     * already-done outcome also requests a sync.
     */
    private boolean scheduled;
    private final SendMessageListener notifier;

    public SendMessagesCommandGroup(Context context, SendMessageListener notifier, int queueSize) {
        this.context = context;
        dataManager = ((MailApplication)this.context.getApplicationContext()).getDataManager();
        this.notifier = notifier;
        this.queueSize = queueSize;
        sentCount = 0;
        // Seeds the group with the first queue selection; every later child is added in response
        // to the result of an earlier one.
        addCommand(new SelectFirstSendMessagePersistParamsCmd(context));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(final Command<?, T> command, CommandContext commandContext) {
        // The child runs first through the superclass; only then does its result pick the next
        // step.
        final T result = super.onExecuteCommand(command, commandContext);
        LOG.d("onExecuteCommand " + command + " " + result);
        if (command instanceof SelectFirstSendMessagePersistParamsCmd) {
            onFirstParamsLoaded(result);
        } else if (command == sendCommand) {
            handleCommandResult(command, result);
        } else if (command instanceof LoadAccountsInMailCacheCmd) {
            onAccountsLoaded(result);
        } else if (command instanceof DeleteSendMessageParamsCmd) {
            // The delete's result decides whether the next queued message is selected, see
            // onQueueCounted.
            onQueueCounted(result);
        }
        return result;
    }

    @Override
    protected void onExecutionComplete() {
        super.onExecutionComplete();
        // Runs after the superclass finishes so that the result is the final sentCount.
        reportResult();
    }

    private <T> void handleCommandResult(final Command<?, T> command, T result) {
        // Progress updates are stopped and the shared lock is held, so a concurrent
        // updateProgressIfReady call (which uses tryLock) cannot overwrite the result
        // notification; the finally block releases the lock on every path.
        listener.stopListening();
        listener.lockProgress();
        NotificationOptions.NotificationOptionsBuilder optionsBuilder = NotificationOptions
                .builder()
                .setDraft(params.getSendMessageReason() == SendMessageReason.DRAFT);

        try {
            // An OK status counts as sent; a cancelled group whose child reports it already
            // finished is treated as delivered; anything else goes to error handling.
            if (result instanceof CommandStatus.OK) {
                onSent();
            } else if (isCancelled()
                    && command instanceof NavigationHost
                    && ((NavigationHost) command).isAlreadyDone()) {
                LOG.d("onAlreadyDone " + isCancelled());
                onAlreadyDone();
            } else {
                LOG.d("onErrorStatus" + isCancelled() + " "
                        + Thread.currentThread().isInterrupted());
                handleErrorStatus(command, result, optionsBuilder);
            }
        } finally {
            listener.unlockProgress();
        }
    }

    private <T> void handleErrorStatus(Command<?, T> command, T result,
            NotificationOptions.NotificationOptionsBuilder optionsBuilder) {
        // The in-progress SENDING notification for this message is removed before any error
        // notification is shown.
        notifier.cancelNotifications(params.getGeneratedParamId(), params.getLogin(), false,
                NotificationType.SENDING);
        // Auth and session errors are checked first, then SIMPLE_ERROR. Other failures are handled
        // only when the group is not cancelled and the result is neither EMPTY_RESULT_ERROR nor
        // CANCELLED; otherwise this method adds no command.
        if (result instanceof CommandStatus.NO_AUTH || result instanceof CommandStatus.BAD_SESSION) {
            handleNoAuthError(optionsBuilder);
        } else if (result instanceof CommandStatus.SIMPLE_ERROR) {
            handleBadMessage(command, result, optionsBuilder);
        } else if (!isCancelled() && !isEmptyOrCancelled(result)) {
            // An exhausted retry limit is reported as missing connectivity: the notification is
            // marked retryable and a job is scheduled. No new selection is added, so this group
            // stops advancing through the queue.
            if (result instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
                handleNetworkError(optionsBuilder);
            } else {
                handleServerError(optionsBuilder);
            }
        }
    }

    private void handleNetworkError(NotificationOptions.NotificationOptionsBuilder optionsBuilder) {
        optionsBuilder
                .setErrorMessage(context.getString(R.string.network_error_no_connection))
                .setRetryable(true);
        scheduleJob();
        notifyStatus(NotificationType.ERROR, optionsBuilder.build());
    }

    private void handleServerError(NotificationOptions.NotificationOptionsBuilder optionsBuilder) {
        // The server error is saved with a null title, so applyErrorState adds no error text for
        // the SERVER_ERROR state later.
        updateStateMessage(SendMessageState.SERVER_ERROR, null);
        notifyStatus(NotificationType.SKIPPABLE_ERROR, optionsBuilder.build());
        hasSkippableError = true;
        lastFailedParams = params;
        // Selection restarts with the skip flag set, which now is true.
        addCommand(new SelectFirstSendMessagePersistParamsCmd(context, hasSkippableError));
    }

    private void handleNoAuthError(
            NotificationOptions.NotificationOptionsBuilder optionsBuilder) {
        String message = context.getString(R.string.notification_error_need_login);
        optionsBuilder
                .setNoAuthError(true)
                .setErrorMessage(message);
        updateStateMessage(SendMessageState.NO_AUTH_ERROR, message);
        notifyStatus(NotificationType.SKIPPABLE_ERROR, optionsBuilder.build());
        hasSkippableError = true;
        lastFailedParams = params;
        addCommand(new SelectFirstSendMessagePersistParamsCmd(context, hasSkippableError));
    }

    private void onAlreadyDone() {
        // The delete is executed directly through the arbiter rather than added with addCommand.
        // Its count therefore does not pass through onQueueCounted, unlike the delete in onSent.
        new DeleteSendMessageParamsCmd(context, params.getId())
                .execute(RequestArbiter.from(context));
        if (scheduled) {
            requestSync();
        }
        sendAnalytics();
    }

    private void onSent() {
        // Marks this message finished so that isAlreadyDone reports true even before the transport
        // command does.
        alreadyDone = true;
        sentCount++;
        // Added as a child so that its row count reaches onQueueCounted, which then selects the
        // next message.
        addCommand(new DeleteSendMessageParamsCmd(context, params.getId()));
        if (scheduled) {
            requestSync();
        }
        sendAnalytics();
    }

    private void sendAnalytics() {
        // Count only send messages, not drafts
        if (params.getSendMessageReason() != SendMessageReason.DRAFT) {
            Map<String, String> parameters = new HashMap<>();
            // The analytics name of the send type is always included. mail_category is added only
            // for non-NEW_MAIL types that have a transaction category; for example, a reply with a
            // category yields both keys, while a new mail yields only type.
            parameters.put("type", params.getSendMessageType().getAnalyticsName());
            if (params.getTransactionCategory() != null
                    && params.getSendMessageType() != SendMessageType.NEW_MAIL) {
                parameters.put("mail_category",
                        params.getTransactionCategory().getAnalyticsName());
            }
            trackMessageSent(context, parameters);
        }
    }

    @Analytics
    private void trackMessageSent(Context context, Map<String, String> parameters) {

        Map<String, String> analyticsParams = new LinkedHashMap<>();
        analyticsParams.putAll(parameters);
        // Contexts marked AnalyticsExempt log no event.
        if (context instanceof AnalyticsExempt) {
            return;
        }
        AnalyticsTracker.from(context).logEvent("Message_Sent_Event", analyticsParams);
    }

    private <T> void handleBadMessage(Command<?, T> command, T result,
            NotificationOptions.NotificationOptionsBuilder optionsBuilder) {
        String stringResult;
        String errorMessage;
        // An expanded error carries a separate reason and data string. For a plain SIMPLE_ERROR
        // the data string is used both as the title and as the reason.
        if (result instanceof MailCommandStatus.EXPANDED_SIMPLE_ERROR) {
            MailCommandStatus.EXPANDED_SIMPLE_ERROR error = (MailCommandStatus.EXPANDED_SIMPLE_ERROR) result;
            stringResult = error.getReason();
            errorMessage = (String) error.getData();
        } else {
            errorMessage = (String) ((CommandStatus.SIMPLE_ERROR) command.getResult()).getData();
            stringResult = errorMessage;
        }
        optionsBuilder
                .setErrorMessage(errorMessage)
                .setSkippable();
        updateState(SendMessageState.BAD_MESSAGE_ERROR, errorMessage, stringResult);
        notifyStatus(NotificationType.SKIPPABLE_ERROR, optionsBuilder.build());
        hasSkippableError = true;
        lastFailedParams = params;
        addCommand(new SelectFirstSendMessagePersistParamsCmd(context, hasSkippableError));
    }

    private <T> void onQueueCounted(T result) {
        // A count of exactly 1 (one record deleted) loads the next queue head; a null result or
        // any other count adds nothing, so the group winds down.
        if (result != null && ((AsyncDbHandler.CommonResponse) result).getCount() == 1) {
            addCommand(new SelectFirstSendMessagePersistParamsCmd(context, hasSkippableError));
        }
    }

    private boolean isEmptyOrCancelled(Object o) {
        return o instanceof MailCommandStatus.EMPTY_RESULT_ERROR || o instanceof CommandStatus.CANCELLED;
    }

    private <T> void onAccountsLoaded(T result) {
        if (result != null) {
            // The response list is raw, so each entry is cast to MailboxProfile.
            List accounts = ((AsyncDbHandler.CommonResponse) result).getList();
            if (accounts != null) {
                for (Object account : accounts) {
                    MailboxProfile profile = (MailboxProfile) account;
                    // The first profile with the same login is used. If none matches, nothing is
                    // sent and no further command is added.
                    if (profile.getLogin().equals(params.getLogin())) {
                        sendWithTransport(params, new BaseMailboxContext(profile));
                        break;
                    }
                }
            }
        }
    }

    private <T> void onFirstParamsLoaded(final T result) {
        // Non-OK selection results are ignored, which leaves the group with no further work from
        // this branch.
        if (DatabaseCommand.statusOK(result)) {
            AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> response = (AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long>) result;
            queueSize = response.getCount();
            if (response.getItem() == null) {
                onQueueEmpty();
            } else {
                params = extractParams(response);
                // Each message gets its own progress listener. It must exist before
                // sendWithTransport and handleCommandResult, which both use it without a null
                // check.
                listener = new SendingMailProgressListener(context, params, notifier, queueSize);
                // If the user cancelled this message, it is neither sent nor skipped, and no
                // further command is added.
                if (!notifier.isSendingCancelled(params.getId())) {
                    startSending();
                }
            }
        }
    }

    void startSending() {
        // Without a connection nothing is sent; the message is notified as waiting or errored and
        // a job is scheduled for when the network returns.
        if (NetworkUtils.hasNetworkConnection(context)) {
            MailboxProfile profile = dataManager.getMailboxContext().getProfile();
            // The active mailbox context is used directly when its login matches; otherwise the
            // accounts are loaded and onAccountsLoaded picks the matching profile.
            if (profile != null && profile.getLogin().equals(params.getLogin())) {
                sendWithTransport(params, dataManager.getMailboxContext());
            } else {
                addCommand(new LoadAccountsInMailCacheCmd(context));
            }
        } else {
            NotificationOptions.NotificationOptionsBuilder optionsBuilder = NotificationOptions
                    .builder()
                    .setDraft(params.getSendMessageReason() == SendMessageReason.DRAFT);
            resetNotificationState();
            NotificationType type = NotificationType.WAITING;

            // A record already in a skippable error state keeps showing that error instead of
            // WAITING.
            if (params.getState().isSkippable()) {
                type = NotificationType.SKIPPABLE_ERROR;
                applyErrorState(params, optionsBuilder);
            }
            notifyStatus(type, optionsBuilder.build());
            scheduleJob();
        }
    }

    private void onQueueEmpty() {
        addCommand(SerialExecutionCommand.wrap(new FinishSendQueueCmd(context)));
        // queueSize was just set from the response count; the final status publishes it reduced by
        // one.
        queueSize--;
        // If any message failed with a skippable error, the final status describes the last failed
        // record rather than reporting SENT.
        if (hasSkippableError) {
            NotificationOptions.NotificationOptionsBuilder optionsBuilder = NotificationOptions
                    .builder();
            applyErrorState(lastFailedParams, optionsBuilder);
            sendProgressStatus(lastFailedParams, NotificationType.SKIPPABLE_ERROR, optionsBuilder.build());
        } else {
            // params is still null when the very first selection found the queue empty, and then
            // no SENT status is published.
            if (params != null) {
                NotificationOptions.NotificationOptionsBuilder optionsBuilder = NotificationOptions
                        .builder();
                optionsBuilder.setDraft(params.getSendMessageReason() == SendMessageReason.DRAFT);
                sendProgressStatus(params, NotificationType.SENT, optionsBuilder.build());
            }
        }
        // Cleared so that getParams and acquireParams return null once the queue is done.
        params = null;
    }

    private SendMessagePersistParamsImpl extractParams(AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> response) {
        return response.getItem();
    }

    private void applyErrorState(SendMessagePersistParamsImpl sendParams,
            NotificationOptions.NotificationOptionsBuilder optionsBuilder) {
        // Only NO_AUTH_ERROR and BAD_MESSAGE_ERROR add details; any other state leaves the builder
        // unchanged.
        if (sendParams.getState() == SendMessageState.NO_AUTH_ERROR) {
            optionsBuilder.setNoAuthError(true).setErrorMessage(
                    sendParams.getSendingErrorMessage());
        } else if (sendParams.getState() == SendMessageState.BAD_MESSAGE_ERROR) {
            optionsBuilder.setSkippable().setErrorMessage(sendParams.getSendingErrorMessage());
        }
    }

    private void resetNotificationState() {
        // Clears error, waiting and skippable-error notifications for the current message but
        // leaves the SENDING one; requires params to be non-null.
        notifier.cancelNotifications(params.getGeneratedParamId(), params.getLogin(), false,
                NotificationType.ERROR, NotificationType.WAITING, NotificationType.SKIPPABLE_ERROR);
    }

    private void notifyStatus(NotificationType type, NotificationOptions options) {
        notifier.showNotification(params, type, options);
        sendProgressStatus(params, type, options);
    }

    private void sendProgressStatus(SendMessagePersistParamsImpl sendParams, NotificationType type,
            NotificationOptions options) {
        // Before the first record is loaded there is no listener, so nothing is published.
        if (listener != null) {
            // A SENT status carries only the queue size; every other status also identifies the
            // account, notification id and record.
            if (type == NotificationType.SENT) {
                listener.publishStatus(SendMessageProgressDetachableStatus.getBuilder()
                        .setNotificationContext(options)
                        .setCurrentOperationStatus(type)
                        .setMessagesQueueSize(queueSize)
                        .build());
            } else {
                listener.publishStatus(SendMessageProgressDetachableStatus
                        .getBuilder()
                        .setNotificationContext(options)
                        .setCurrentOperationStatus(type)
                        .setMessagesQueueSize(queueSize)
                        .setMessageAccount(sendParams.getLogin())
                        .setNotificationId(SendMailService
                                .getNotificationId(sendParams.getGeneratedParamId(),
                                        type))
                        .setSendParamsId(sendParams.getId())
                        .setUniqueMessageId(sendParams.getGeneratedParamId())
                        .build());
            }
        }
    }

    private void reportResult() {
        setResult(sentCount);
    }

    private void setSendingState() {
        // Persists the SENDING state for the current record.
        ChangeMessagePersistParamsStateCmd.Params stateParams =
                new ChangeMessagePersistParamsStateCmd.Params(params.getId(),
                        SendMessageState.SENDING);
        addCommand(new ChangeMessagePersistParamsStateCmd(context, stateParams));
    }

    private void sendWithTransport(SendMessagePersistParamsImpl sendParams,
            MailboxContext mailboxContext) {

        // Cleared for the new message so that isAlreadyDone does not carry over the previous
        // success.
        alreadyDone = false;
        resetNotificationState();
        CompositeCommand sendCommand = mailboxContext.getTransport()
                .createSendCommand(context, mailboxContext, sendParams, listener);
        addCommand(sendCommand);
        this.sendCommand = (SendMailCallbackTarget) sendCommand;
        // The listener needs the command to read its total size when attachment progress has no
        // total of its own.
        listener.setSendCommand(this.sendCommand);

        setSendingState();
        // Shows the initial SENDING notification; the listener ignores attachment progress until
        // this has run.
        listener.notifyProgress();
        if (params.getSendMessageReason() == SendMessageReason.SCHEDULE) {
            scheduled = true;
        }
    }

    private void updateState(SendMessageState state, String stateTitle, String reason) {
        // The in-memory record is updated as well, so that later calls to applyErrorState and
        // isSkippable see the new state without reloading it.
        params.setState(state);
        params.setSendingErrorMessage(stateTitle);
        ChangeMessagePersistParamsStateCmd.Params stateParams =
                new ChangeMessagePersistParamsStateCmd.Params(params.getId(), state, stateTitle, reason);
        addCommand(new ChangeMessagePersistParamsStateCmd(context, stateParams));
    }

    private void updateStateMessage(SendMessageState state, String stateTitle) {
        updateState(state, stateTitle, stateTitle);
    }

    SendMessagePersistParamsImpl acquireParams() {
        // The volatile field is read once into a local, so a concurrent reset to null cannot
        // happen between the check and the use.
        SendMessagePersistParamsImpl p = params;
        if (p != null) {
            notifier.cancelNotifications(p.getGeneratedParamId(),
                    p.getLogin(), false, NotificationType.SENDING);
        }
        return p;
    }

    private void scheduleJob() {
        // Jobs are scheduled only on API level N and above; on older devices the offline path
        // schedules nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            JobScheduler jobScheduler
                    = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // A fixed job id is used, so scheduling again replaces the pending job instead of
            // adding another one.
            JobInfo info = new JobInfo.Builder(100,
                    new ComponentName(context, SendMailServiceScheduler.class))
                    // require any network
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            jobScheduler.schedule(info);
        }
    }

    public SendMessagePersistParamsImpl getParams() {
        return params;
    }

    private void requestSync() {
        Bundle extras = new Bundle();
        // Requests a sync of a fixed folder id for the account whose login matches the sent
        // message.
        extras.putLong("EXTRA_KEY_FOLDER_ID", 500014L);
        Account syncAccount =
                new Account(params.getLogin(), "com.my.mail");
        SyncCmd.SyncParams syncParams = new SyncCmd.SyncParams(syncAccount,
                "com.my.mailbox.content",
                extras);
        addCommand(new SyncCmd(context, syncParams));
    }

    @Override
    public boolean isAlreadyDone() {
        // && binds tighter than ||, so this means (the transport command is a NavigationHost that
        // reports done) or this group's own alreadyDone flag is set.
        return sendCommand instanceof NavigationHost && ((NavigationHost) sendCommand).isAlreadyDone()
                || alreadyDone;
    }
}
