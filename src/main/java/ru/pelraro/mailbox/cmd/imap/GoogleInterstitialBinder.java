package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * An IMAP command group over a set of messages given by their ids, which it sorts into UIDs per
 * folder. (The name is the one its subclasses use.)
 */
class GoogleInterstitialBinder extends ImapCommandGroup {

    private final String[] messageIds;

    GoogleInterstitialBinder(Context context, MailboxContext account, String[] messageIds) {
        super(context, account);
        this.messageIds = Arrays.copyOf(messageIds, messageIds.length);
    }

    protected String[] getMessageIds() {
        return Arrays.copyOf(messageIds, messageIds.length);
    }

    /**
     * The UIDs of the messages by folder full name, in the order the ids were given.
     */
    protected Map<String, List<Long>> getUidsByFolder() {
        ImapValuesConverter converter = new ImapValuesConverter();
        Map<String, List<Long>> uidsByFolder = new LinkedHashMap<>();
        for (String id : messageIds) {
            MessageLocator locator = converter.parseId(id);
            List<Long> uids = uidsByFolder.get(locator.getFolderName());
            if (uids == null) {
                uids = new ArrayList<>();
                uidsByFolder.put(locator.getFolderName(), uids);
            }
            uids.add(locator.getUid());
        }
        return uidsByFolder;
    }

    protected static long[] toUidArray(List<Long> uids) {
        long[] result = new long[uids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = uids.get(i);
        }
        return result;
    }
}
