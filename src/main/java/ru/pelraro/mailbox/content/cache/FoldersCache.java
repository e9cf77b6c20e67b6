package ru.pelraro.mailbox.content.cache;

import java.util.Comparator;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The stored folders read so far, in the order of their index.
 */
public class FoldersCache extends AccountScopedCache<MailBoxFolder> {

    public FoldersCache() {
        super(new Comparator<MailBoxFolder>() {
            @Override
            public int compare(MailBoxFolder lhs, MailBoxFolder rhs) {
                return lhs.getIndex() < rhs.getIndex() ? -1 : (lhs.getIndex() == rhs.getIndex() ? 0 : 1);
            }
        });
    }

    @Override
    protected String getAccountName(MailBoxFolder folder) {
        return folder.getAccountName();
    }

    /**
     * @return the folder with the server id in the given account, or {@code null}
     */
    public synchronized MailBoxFolder get(long folderId, String accountName) {
        for (MailBoxFolder folder : getAll(accountName)) {
            if (folder.getId() == folderId) {
                return folder;
            }
        }
        return null;
    }

    public synchronized MailBoxFolder getForCurrentAccount(long folderId) {
        return get(folderId, getAccountName());
    }
}
