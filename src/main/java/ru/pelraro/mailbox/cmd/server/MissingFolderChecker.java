/*
 * Checks that a folder list holds the five standard folders (inbox, trash, drafts, spam, sent).
 * The constructor works out the missing set once, and isComplete and describeMissing only read it.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.pelraro.mailbox.content.MailBoxFolder;

public class MissingFolderChecker {
    private final Set<Long> missingFolderIds;

    public MissingFolderChecker(Collection<MailBoxFolder> folders) {
        missingFolderIds = findMissingIds(folders);
    }

    private Set<Long> defaultSurelyFolderIds() {
        HashSet<Long> sureFolders = new HashSet<>();
        sureFolders.add(MailBoxFolder.FOLDER_ID_INBOX);
        sureFolders.add(MailBoxFolder.FOLDER_ID_TRASH);
        sureFolders.add(MailBoxFolder.FOLDER_ID_DRAFTS);
        sureFolders.add(MailBoxFolder.FOLDER_ID_SPAM);
        sureFolders.add(MailBoxFolder.FOLDER_ID_SENT);
        return sureFolders;
    }

    private Set<Long> findMissingIds(Collection<MailBoxFolder> folders) {
        final Set<Long> sureFolders = defaultSurelyFolderIds();
        // Each folder ID seen is crossed off the required set, and the loop stops early once
        // nothing is left. An empty folder list leaves all five missing.
        for (Iterator<MailBoxFolder> iter = folders.iterator(); !sureFolders.isEmpty() && iter.hasNext();) {
            sureFolders.remove(iter.next().getId());
        }
        return sureFolders;
    }

    public boolean isComplete() {
        return missingFolderIds.isEmpty();
    }

    public String describeMissing() {
        // Returns null when nothing is missing, otherwise text that lists the missing IDs.
        return isComplete() ? null : "missing Surely Folders id=" + missingFolderIds;
    }

}
