/*
 * Shows the SENDING notification and progress status for one queued message. notifyProgress posts
 * the first notification and sets progressStarted; after that, attachment upload callbacks refresh
 * it, at most once per second. The command group shares the lock: while it handles a result it
 * holds the lock and has stopped listening, so updateProgressIfReady skips instead of overwriting
 * the result notification. Statuses are also pushed to a SendMessageProgressDetachable.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.SendMailCallbackTarget;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.SendMessageProgressDetachable;
import ru.pelraro.mailbox.content.SendMessageProgressDetachableStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NotificationChannelsCompat;

@LogConfig(logLevel = Level.D, logTag = "SendingMailProgressListener")
public class SendingMailProgressListener implements ProgressObserver {

    private static final Log LOG = Log.getLog(SendingMailProgressListener.class);

    private final SendMessagePersistParamsImpl params;
    private final SendMessageListener notifier;
    /**
     * Reused for every progress update; its action list is emptied once by clearActionsAndUpdate.
     */
    private NotificationCompat.Builder builder;
    /**
     * Milliseconds of elapsedRealtime at the last update; starting at 0 lets the first progress
     * event through.
     */
    private long lastUpdateTime;
    private int queueSize;
    private AttachmentsUploader.ProgressData progress;
    private SendMailCallbackTarget sendCommand;
    private boolean actionsCleared = false;
    private Context context;
    /**
     * Also taken and released by the command group through lockProgress and unlockProgress.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Gates attachment progress until the initial notification has been dispatched.
     */
    private volatile boolean progressStarted = false;
    private volatile boolean listening = true;
    private final SendMessageProgressDetachable progressDetachable;

    @Override
    public void updateProgress(Object progressData) {
        // The progress object must be AttachmentsUploader.ProgressData; any other type fails the
        // cast.
        onAttachmentProgress((AttachmentsUploader.ProgressData) progressData);
    }


    SendingMailProgressListener(Context context, SendMessagePersistParamsImpl params,
            SendMessageListener notifier, int queueSize) {
        this.context = context;
        this.params = params;
        this.notifier = notifier;
        this.queueSize = queueSize;
        createNotificationBuilder();
        progressDetachable = new SendMessageProgressDetachable((MailApplication) context.getApplicationContext());
    }

    void setSendCommand(SendMailCallbackTarget sendCommand) {
        this.sendCommand = sendCommand;
    }

    private void createNotificationBuilder() {
        String channelId =  NotificationChannelsCompat.from(context).getSendingChannelId();
        builder = new NotificationCompat.Builder(context, channelId);
        builder.addAction(
                NotificationAction.CANCEL_WITH_EDIT.create(
                        context,
                        NotificationHeader.from(params),
                        NotificationType.SENDING,
                        1111));
    }

    void lockProgress() {
        lock.lock();
    }

    void unlockProgress() {
        lock.unlock();
    }

    void stopListening() {
        listening = false;
    }

    void notifyProgress() {
        updateProgressIfReady();
    }

    private void updateProgressIfReady() {
        // tryLock does not wait: if the command group holds the lock, this update is dropped
        // rather than delayed.
        if (listening && lock.tryLock()) {
            try {
                NotificationOptions options = NotificationOptions.builder()
                        .setDraft(params.getSendMessageReason() == SendMessageReason.DRAFT)
                        .build();
                dispatchNotification(options);
                updateDetachable(options);
                setProgressStarted(true);
            } finally {
                lock.unlock();
            }
        }
    }

    private void setProgressStarted(boolean value) {
        progressStarted = value;
    }

    private void onProgressChanged(int value) {
        if (progressStarted && progress != null) {
            // For a NEW_MAIL message whose progress cannot be stopped, the actions are removed
            // once and an update is pushed immediately.
            if (isNewMailProgress()) {
                clearActionsAndUpdate(value);
            }
            long now = SystemClock.elapsedRealtime();
            // throttle updates to one per second unless the upload is complete
            if ((now - lastUpdateTime) >= 1000L
                    || value == progress.getProgress()) {
                LOG.d("update progress " + progress.getProgress());
                lastUpdateTime = now;
                sendProgressUpdate((int) progress.getProgress(), value);
            }
        }
    }

    private void clearActionsAndUpdate(int value) {
        builder.mActions.clear();
        actionsCleared = true;
        sendProgressUpdate((int) progress.getProgress(), value);
    }

    private boolean isNewMailProgress() {
        return !actionsCleared && !progress.canStopProgress()
                && params.getSendMessageReason() == SendMessageReason.NEW_MAIL;
    }

    private void sendProgressUpdate(int progress, int max) {
        // The numbers travel in the resource-id slots: max goes in as titleResId and the current
        // progress as messageResId.
        dispatchNotification(NotificationOptions.builder()
                .setTitleResId(max)
                .setBuilder(builder)
                .setMessageResId(progress)
                .setDraft(params.getSendMessageReason() == SendMessageReason.DRAFT)
                .build());
    }

    private void dispatchNotification(NotificationOptions options) {
        notifier.showNotification(params, NotificationType.SENDING, options);
    }

    private void updateDetachable(NotificationOptions options) {
        progressDetachable.updateProgress(SendMessageProgressDetachableStatus
                .getBuilder()
                .setNotificationContext(options)
                .setCurrentOperationStatus(NotificationType.SENDING)
                .setMessagesQueueSize(queueSize)
                .setMessageAccount(params.getLogin())
                .setNotificationId(SendMailService.getNotificationId(params.getGeneratedParamId(),
                        NotificationType.SENDING))
                .setSendParamsId(params.getId())
                .setUniqueMessageId(params.getGeneratedParamId())
                .build());
    }

    public void onAttachmentProgress(AttachmentsUploader.ProgressData progressData) {
        progress = progressData;
        // Uses the total from the progress data when it has one, otherwise the send command's
        // total size, so setSendCommand must have been called first.
        onProgressChanged(progressData.hasTotal() ? (int) progressData.getTotal() :
                (int) sendCommand.getTotalSize());
    }

    public void publishStatus(SendMessageProgressDetachableStatus detachableStatus) {
        // Published directly without taking the lock or checking listening, so group-level
        // statuses always reach the detachable.
        progressDetachable.updateProgress(detachableStatus);
    }
}
