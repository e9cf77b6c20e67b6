/*
 * Turns the outcome of a finished attachment download request into error kinds and reports each
 * kind as an analytics event. The constructor copies the message id, sender, login and application
 * context from the request, then collectErrors fills the error set once. A later reportErrors call
 * sends one event per collected kind. Each event carries the folder, the content type, a size
 * bucket, the request and download counts, and a comparison of the database attachment count with
 * the files on disk. One request can yield two kinds, because the duplicate check runs apart from
 * the cancel, network and deleted checks.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Keep;

import java.io.File;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.AppComponent;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.utils.FileUtils;

public class AttachmentsLogger {
    public enum ErrorType {
        CANCEL("manual_cancel"),
        NETWORK_ERROR("network_error"),
        DUPLICATE_DOWNLOAD("duplicate_download"),
        DELETE_WHILE_LOADING("delete_while_downloading");

        String mMsg;

        ErrorType(String msg) {
            this.mMsg = msg;
        }

        String getMsg() {
            return this.mMsg;
        }
    }

    /**
     * EnumSet keeps each kind at most once and iterates in declaration order, so events go out in
     * enum order.
     */
    private EnumSet<ErrorType> errorTypes = EnumSet.noneOf(ErrorType.class);

    private AttachInformation attachInfo;

    private String msgId;
    private AttachRequestCommand request;
    private Context context;
    private String login;
    private AttachStatus attachStatus;
    private String fromAddress;


    public AttachmentsLogger(AttachRequestCommand request, AttachStatus attachStatus) {
        this.request = request;
        this.attachInfo = request.getParams().getAttach();
        this.msgId = request.getParams().getMsgId();
        fromAddress = request.getParams().getFrom();
        this.login = request.getMailboxContext().getProfile().getLogin();
        this.context = request.getContext().getApplicationContext();
        this.attachStatus = attachStatus;
        // The set reflects the request state at construction; changes to the request after this
        // are not seen by reportErrors.
        collectErrors();
    }

    private void collectErrors() {
        final Object result = request.getResult();
        // A duplicate needs both an earlier counted download and a download by this request.
        if (attachStatus.getTimesDownloaded() > 0 && request.isDownloaded()) {
            errorTypes.add(ErrorType.DUPLICATE_DOWNLOAD);
        }

        // Only the first match among cancel, retry-limit error and OK adds a kind; any other
        // result adds nothing here.
        if (request.isCancelled()) {
            errorTypes.add(ErrorType.CANCEL);
        } else if (result instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            errorTypes.add(ErrorType.NETWORK_ERROR);
        } else if (CommandStatusUtils.statusOK(result)) {
            // The unchecked cast relies on statusOK meaning the result is an OK carrying an
            // AttachResult.
            final BaseServerCommand.AttachResult attachResult = ((CommandStatus.OK<BaseServerCommand.AttachResult>) result).getData();
            // A successful download whose file is already gone is counted as deleted during
            // loading.
            if (!attachResult.getFile().exists()) {
                errorTypes.add(ErrorType.DELETE_WHILE_LOADING);
            }
        }
    }

    public void reportErrors() {
        for (ErrorType errorType : errorTypes) {
            reportError(errorType);
        }
    }

    @Analytics
    private void reportError(ErrorType errorType) {
        try {
            final Context context = getContext();
            // LinkedHashMap keeps the parameters in insertion order for the event.
            final Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("all_attaches_exists", String.valueOf(isAllAttachesPrefetched()));
            params.put("folder_id", String.valueOf(getAttachFolderId()));
            params.put("attach_ext", String.valueOf(getAttachExtension()));
            params.put("attach_size", String.valueOf(getAttachSizeMb()));
            params.put("times_requested", String.valueOf(getTimesRequested()));
            params.put("times_downloaded", String.valueOf(getTimesDownloaded()));
            params.put("reason", String.valueOf(errorType.getMsg()));
            // Exempt contexts get no event, but the database queries above have still run.
            if (!(context instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(context).logEvent("Attach_Download_v4_Error", params);
            }
        } catch (Throwable throwable) {
            // query failures are passed on without being declared
            throw sneakyThrow(throwable);
        }
    }

    @Keep
    private int getTimesRequested() {
        return attachStatus.getTimesRequested();
    }

    @Keep
    private int getTimesDownloaded() {
        return attachStatus.getTimesDownloaded();
    }

    @Keep
    private String isAllAttachesPrefetched() throws SQLException {
        // Fetching all required data
        final MailMessageContent mailMessageContent = MailContentProvider.getMailsContentDao(context).queryBuilder()
                .where().eq("_id", msgId).and().eq("account", login).queryForFirst();

        if (mailMessageContent == null) {
            return "no message content";
        }

        if (!AppComponent.from(getContext()).isAttachDirAvailable()) {
            return "attach dir unavailable";
        }
        int idbAttachFilesCount = mailMessageContent.getAttachCount();
        final int diskAttachFilesCount = countCachedFiles();
        // Checks run in order: missing content, unavailable dir, then counts. For example, db 3
        // and disk 3 gives "true", db 3 and disk 2 gives "more in db", and disk 0 gives "empty
        // cache" whatever the db count.
        return diskAttachFilesCount == 0 ? "empty cache" : (idbAttachFilesCount == diskAttachFilesCount) ? "true" : (idbAttachFilesCount > diskAttachFilesCount) ? "more in db" : "less in db";
    }

    @Keep
    private String getAttachSizeMb() {
        final long attachSize = attachInfo.getFileSizeInBytes();
        // Below 1 MiB the bucket is "<1"; above it, integer division truncates, so 2621440 bytes
        // gives "2".
        if (attachSize < 1024 * 1024) {
            return "<1";
        }
        return String.valueOf(attachSize / (1024 * 1024));
    }

    @Keep
    private Long getAttachFolderId() throws SQLException {
        final MailMessage message = MailContentProvider.getMailsDao(context).queryBuilder().where().eq("_id", msgId).and().eq("account", login).queryForFirst();
        // When the message row is missing, folder 0 is reported.
        return message != null ? message.getFolderId() : 0;
    }

    @Keep
    private String getAttachExtension() {
        return attachInfo.getContentType();
    }

    @Keep
    private Context getContext() {
        return context;
    }

    /**
     * Scans local disk cache and counts total amount of downloaded attachment files for specified message
     *
     * @return total amount of downloaded files
     */
    private int countCachedFiles() {
        int cachedAttachmentsFiles = 0;
        final File attachesDir = AppComponent.from(context).getAttachesDir(login, fromAddress, msgId);

        // A null directory leaves the count at 0, which isAllAttachesPrefetched reports as "empty
        // cache".
        if (attachesDir != null) {
            // When this request itself downloaded successfully, its own file is subtracted, so 4
            // files on disk count as 3 earlier ones.
            final boolean thisFileProcessed = request.isDownloaded() &&
                    CommandStatusUtils.statusOK(request.getResult());
            cachedAttachmentsFiles = FileUtils.listFiles(attachesDir).size() - (thisFileProcessed ? 1 : 0);
        }
        return cachedAttachmentsFiles;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
