package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * After a reply or forward is sent, marks the message it refers to as answered on the server.
 */
class ImapValuesCommand extends ImapCommandGroup {

    private final ValuesPayload payload;

    ImapValuesCommand(Context context, MailboxContext account, ValuesPayload payload) {
        super(context, account);
        this.payload = payload;
        setResult(new CommandStatus.OK<>());
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        if (payload.getOriginal() != null) {
            addCommand(new ImapMarkMessageAsAnsweredCommand(payload.getOriginal(), store));
        }
    }
}
