package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Loads the newest messages of a folder after a push. Only the head of the folder is asked for,
 * so a short page does not mean that the folder ends there and no stored message is dropped.
 * A push sync that names no page (limit 0) gets the head of the configured page size, so the
 * pushed letters are stored.
 */
public class SyncOnPushRequest extends SyncMessagesRequest {

    public SyncOnPushRequest(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        super(context, params.getLimit() > 0 ? params : new LoadMailsParams<>(params.getMailboxContext(),
                params.getContainerId(), 0, ConfigurationRepository.from(context).getPageSize()), initiator);
    }

    @Override
    boolean isLimitReached(List<MailMessage> newItems, MailBoxFolder folder, int offset) {
        return true;
    }
}
