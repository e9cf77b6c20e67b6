package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.SendMailCallbackTarget;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends, saves as a draft or schedules a message through the new API: its new attachments are
 * uploaded first (into the drafts folder), then the compose request of the strategy carries their
 * ids. A failed upload ends the command with the upload's status.
 */
public class TornadoSendCommand extends BaseMailboxCommand implements SendMailCallbackTarget {

    private static final String DRAFTS_FOLDER = String.valueOf(MailBoxFolder.FOLDER_ID_DRAFTS);

    private final TornadoSendParams mParams;
    private final RequestStrategy mStrategy;

    public TornadoSendCommand(Context context, MailboxContext mailboxContext, TornadoSendParams params, RequestStrategy strategy) {
        super(context, mailboxContext);
        mParams = params;
        mStrategy = strategy;
        if (params.getAttachmentsToUpload().isEmpty()) {
            addCommand(strategy.createRequest(context, params));
        } else {
            addCommand(new TornadoAttachmentsUploader(context, mailboxContext, DRAFTS_FOLDER,
                    params.getAttachmentsToUpload(), params.getProgressListener()));
        }
    }

    /**
     * The bytes of the new attachments this send uploads, for the progress notification.
     */
    @Override
    public long getTotalSize() {
        long size = 0;
        for (MailAttacheEntry entry : mParams.getAttachmentsToUpload()) {
            size += entry.getSize();
        }
        return size;
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        if (command instanceof TornadoAttachmentsUploader && result instanceof TornadoAttachmentsUploader.Result) {
            List<Attach> uploaded = ((TornadoAttachmentsUploader.Result) result).getData();
            for (Attach attach : uploaded) {
                mParams.addAttachId(attach.getFileId());
            }
            addCommand(mStrategy.createRequest(getContext(), mParams));
        } else {
            setResult(result);
        }
        return result;
    }

    /**
     * What becomes of the message: sent now, kept as a draft, or sent at its send date.
     */
    public enum RequestStrategy {
        SEND_NEW {
            @Override
            Command<?, ?> createRequest(Context context, TornadoSendParams params) {
                return new TornadoSendRequest(context, params);
            }
        },
        SAVE_DRAFT {
            @Override
            Command<?, ?> createRequest(Context context, TornadoSendParams params) {
                return new TornadoDraftRequest(context, params);
            }
        },
        SEND_LATER {
            @Override
            Command<?, ?> createRequest(Context context, TornadoSendParams params) {
                return new TornadoScheduleRequest(context, params);
            }
        };

        abstract Command<?, ?> createRequest(Context context, TornadoSendParams params);
    }
}
