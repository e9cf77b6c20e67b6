/*
 * Uploads a list of attachments, one UploadAttachmentCmd per entry, queued in list order by the
 * constructor. Each upload gets this object as its progress observer. updateProgress forwards the
 * running upload's value to setCurrentProgress, which reports the finished uploads' total plus
 * that value and the current attachment name to an optional listener. After each subcommand runs,
 * onExecuteCommand either folds the current value into the finished total or, on most failures,
 * drops the remaining uploads. The two progress fields are the state shared between these paths.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.UploadAttachmentCmd;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AttachmentsUploader")
public class AttachmentsUploader extends BaseMailboxCommand implements ProgressObserver {

    private static final Log LOG = Log.getLog(AttachmentsUploader.class);

    /**
     * May be null, in which case progress is still tracked but never reported.
     */
    private final @Nullable ProgressObserver<ProgressData> progressListener;

    /**
     * Last value reported by the upload that is running now.
     */
    private float currentProgress;
    /**
     * Sum of the final values of uploads that finished successfully. For example, if the first
     * upload ended at 300 and the second reports 120, the listener receives 420.
     */
    private float completedProgress;

    @Override
    public void updateProgress(Object progress) {
        // The observer is used raw, so the cast assumes each upload reports a Float; any other
        // type throws ClassCastException.
        setCurrentProgress((Float) progress);
    }

    protected AttachmentsUploader(Context context, MailboxContext mailboxContext, String login,
            List<MailAttacheEntry> attaches, ProgressObserver<ProgressData> progressListener) {
        super(context, mailboxContext);

        this.progressListener = progressListener;

        for (MailAttacheEntry attach : attaches) {
            addCommand(new UploadAttachmentCmd(context, new UploadAttachmentCmd.Params(mailboxContext, login, attach),
                this));
        }
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        // The superclass runs the command first, so the status checks below see its outcome.
        T result = super.onExecuteCommand(command, context);
        if (command instanceof UploadAttachmentCmd && statusOK() && !isCancelled()) {
            completedProgress += currentProgress;
            // Reset so the next upload's values are added on top of the finished total rather than
            // the previous upload's last value.
            currentProgress = 0;
        } else if (command instanceof UploadAttachmentCmd) {
            // A failed upload stops the rest, unless the failure is an authorization problem
            if (!(result instanceof CommandStatus.NO_AUTH)) {
                if (!(result instanceof CommandStatus.BAD_SESSION)) {
                    removeAllCommands();
                }
            }
        }
        return result;
    }

    public void setCurrentProgress(Float progress) {
        currentProgress = progress;
        if (progressListener != null) {
            // The cast assumes the command now running is an upload, which holds while an upload
            // is reporting. The cast to long truncates, so 420.7 is reported as 420.
            progressListener.updateProgress(new ProgressData((long) (completedProgress + currentProgress),
                    ((UploadAttachmentCmd) getCurrentCommand()).getAttach().getFullName()));
        }
    }

    /**
     * Value passed to the progress listener. A total of -1 means "unknown", which is what hasTotal
     * tests.
     */
    public static class ProgressData {
        private final long progress;
        private final String attachName;
        private final long total;
        private boolean canStopProgress;

        public ProgressData(long progress, String attachName) {
            // No total is known, and stopping is allowed by default.
            this(progress, attachName, -1);
        }

        public ProgressData(long progress, String attachName, long total) {
            this.progress = progress;
            this.attachName = attachName;
            this.total = total;
            canStopProgress = true;
        }

        /**
         * Lets the caller choose whether stopping is allowed; the total is always unknown here.
         */
        public ProgressData(long progress, String attachName, boolean canStop) {
            this.progress = progress;
            this.attachName = attachName;
            this.total = -1;
            canStopProgress = canStop;
        }

        public String getAttachName() {
            return attachName;
        }

        public long getProgress() {
            return progress;
        }

        public long getTotal() {
            return total;
        }

        public boolean hasTotal() {
            return total != -1;
        }

        public boolean canStopProgress() {
            return canStopProgress;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ProgressData{");
            sb.append("mProgress=").append(progress);
            sb.append(", mAttachName='").append(attachName).append('\'');
            sb.append(", mTotal=").append(total);
            sb.append(", mCanStopProgress=").append(canStopProgress);
            sb.append('}');
            return sb.toString();
        }
    }
}
