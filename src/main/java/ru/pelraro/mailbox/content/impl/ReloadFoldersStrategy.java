/*
 * Decides whether the folder list should be fetched again: when it is empty, when
 * MissingFolderChecker reports it incomplete, or after a run of calls without a reload.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.MissingFolderChecker;
import ru.pelraro.mailbox.content.MailBoxFolder;

class ReloadFoldersStrategy {

    protected static final int RELOAD_FOLDERS_PERIOD = 20;
    private int mRunCount;

    /**
     * After a reload the counter restarts at 0 and is bumped to 1, so calls 2 to 20 return false
     * unless folders are missing, and call 21 returns true.
     */
    public boolean needReloadFolders(List<MailBoxFolder> folders) {
        boolean shouldReloadFlag = folders.size() == 0
                || !new MissingFolderChecker(folders).isComplete() || needPeriodicRefresh();
        if (shouldReloadFlag) {
            resetCounter();
        }
        ++mRunCount;
        return shouldReloadFlag;
    }

    private void resetCounter() {
        mRunCount = 0;
    }

    private boolean needPeriodicRefresh() {
        return mRunCount >= 20;
    }
}
