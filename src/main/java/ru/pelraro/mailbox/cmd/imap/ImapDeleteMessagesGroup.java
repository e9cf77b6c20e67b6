/*
 * Deletes messages on the IMAP server, one command per folder. The result is preset to OK at
 * construction; once the store is ready, each folder entry of getUidsByFolder has its UIDs
 * converted to an array and an ImapDeleteMessagesCommand queued. getNames exposes the message ids
 * given to the constructor.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapDeleteMessagesGroup extends GoogleInterstitialBinder implements NamesProvider {

    public ImapDeleteMessagesGroup(Context context, MailboxContext account, String[] ids) {
        super(context, account, ids);
        // Preset so a group with no folders still reports success; the delete commands' results
        // are never copied into it, though an ERROR still aborts through the base group.
        setResult(new CommandStatus.OK<>());
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        Map<String, List<Long>> foldersMap = getUidsByFolder();
        for (Map.Entry<String, List<Long>> entry : foldersMap.entrySet()) {
            long[] uids = toUidArray(entry.getValue());
            ImapDeleteMessagesCommand.DeleteParams params = new ImapDeleteMessagesCommand.DeleteParams(entry.getKey(), uids);
            addCommand(new ImapDeleteMessagesCommand(params, store));
        }
    }

    @Override
    public String[] getNames() {
        return getMessageIds();
    }
}
