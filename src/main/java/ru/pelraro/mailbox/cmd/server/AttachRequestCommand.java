/*
 * Fetches one attachment through the attachment file receiver, which holds the target file, the
 * progress observers and the write state. onExecute first asks the receiver whether the file is
 * ready and, if so, answers without a request. Otherwise the base request runs: onPrepareUrl
 * builds the link from the attachment, getResponseData streams the body into the receiver and
 * records mDownloaded, and processResponse turns the HTTP status and that flag into the command's
 * status. All four observer methods hand straight on to the receiver, so observers added here are
 * the ones it reports bytes to.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

import ru.pelraro.mailbox.cmd.AttachmentFileReceiver;
import ru.pelraro.mailbox.cmd.BaseServerCommand.AttachProgress;
import ru.pelraro.mailbox.cmd.BaseServerCommand.AttachResult;
import ru.pelraro.mailbox.cmd.BaseServerCommand.AttachmentInfo;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Downloads one attachment of a message from its download link into the account's attachment
 * files (the prefetch file of the message's attachment), telling observers how many bytes came
 * so far. An attachment already there is not fetched again. The result is the file; a link the
 * server does not know gives ERROR_ATTACH_NOT_FOUND.
 */
@ProtocolAnnotation(protocol = "LEGACY_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "AttachRequestCommand", logLevel = Level.D)
public class AttachRequestCommand extends MailBaseCommand<AttachRequestCommand.Params, AttachResult>
        implements ObservableCommand<AttachProgress> {

    /**
     * Owns the downloaded file and its observers; the command itself keeps no progress or file
     * state apart from mDownloaded.
     */
    private final AttachmentFileReceiver mReceiver;
    /**
     * Set only in getResponseData; it stays false when the file was ready before the run, so
     * processResponse and isDownloaded can tell a real fetch apart.
     */
    private boolean mDownloaded;

    public AttachRequestCommand(Context context, Params params) {
        super(context, params);
        mReceiver = new AttachmentFileReceiver(context, params.getMailboxContext(), params);
    }

    @Override
    protected CommandStatus<?> onExecute(CommandContext context) {
        if (mReceiver.isFileReady()) {
            // A ready file is reported once with its full length, so observers still see
            // completion; a 2048-byte file gives one progress of 2048.
            mReceiver.notifyProgress(new AttachProgress(mReceiver.getFile().length()));
            return new CommandStatus.OK<>(new AttachResult(mReceiver.getFile()));
        }
        // Only when the file is not ready does the network request run.
        return super.onExecute(context);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        try {
            // The attachment builds its own link onto the builder; an encoding failure is rethrown
            // unchecked, as only BadSessionException may leave this method.
            return getParams().getAttach().buildUri(builder);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected boolean needPlatformParams() {
        return false;
    }

    @Override
    protected boolean isStringResponse() {
        // False marks the reply as not a string one, so the body reaches getResponseData as a
        // stream.
        return false;
    }

    @Override
    protected byte[] getResponseData(InputStream data) throws IOException {
        // The body goes straight into the receiver's file; the empty array returned means no bytes
        // are kept in memory.
        mReceiver.receive(data);
        // A cancel during receive leaves this false even if bytes were written, so processResponse
        // reports an error rather than a partial file.
        mDownloaded = mReceiver.isWritten() && !isCancelled();
        return new byte[0];
    }

    @Override
    protected CommandStatus<?> processResponse(Response response) {
        // 404 is checked before the general check below, so it gives its own status instead of a
        // generic error.
        if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            return new MailCommandStatus.ERROR_ATTACH_NOT_FOUND<Object>();
        }
        // A 200 whose body was not fully written still fails: for a cancelled 200 transfer,
        // getErrorResponse gets 200.
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK || !mDownloaded) {
            return getErrorResponse(response.getStatusCode());
        }
        return new CommandStatus.OK<>(onPostExecuteRequest(response));
    }

    @Override
    protected AttachResult onPostExecuteRequest(Response response) {
        return new AttachResult(mReceiver.getFile());
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The receiver is aborted after the base has handled the cancel.
        mReceiver.abort();
    }

    /**
     * Whether this run fetched the whole attachment from the server (not when it was already
     * there).
     */
    public boolean isDownloaded() {
        return mDownloaded;
    }

    @Override
    public void addObserver(ProgressObserver<AttachProgress> observer) {
        mReceiver.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver<AttachProgress> observer) {
        mReceiver.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachProgress>> getObservers() {
        return mReceiver.getObservers();
    }

    @Override
    public void notifyObservers(AttachProgress progress) {
        mReceiver.notifyProgress(progress);
    }

    /**
     * Which attachment (of which message, from whom) to download.
     */
    public static class Params extends BaseParams implements AttachmentInfo {

        private final String mMsgId;
        private final String mFrom;
        private final AttachInformation mAttach;

        public Params(MailboxContext mailboxContext, String msgId, String from, AttachInformation attach) {
            super(mailboxContext);
            mMsgId = msgId;
            mFrom = from;
            mAttach = attach;
        }

        @Override
        public String getFrom() {
            return mFrom;
        }

        @Override
        public String getMsgId() {
            return mMsgId;
        }

        @Override
        public String getFileName() {
            // The file name the receiver uses is the attachment's full name.
            return mAttach.getFullName();
        }

        @Override
        public AttachInformation getAttach() {
            return mAttach;
        }
    }
}
