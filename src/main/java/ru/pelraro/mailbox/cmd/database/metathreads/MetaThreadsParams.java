/*
 * Holds an account with two parallel lists, folder ids and times, where the i-th time belongs to
 * the i-th folder; the meta thread commands read both lists by index. from builds an instance from
 * loaded meta threads, and the constructor enforces equal list sizes.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.MetaThread;

/**
 * The meta threads an action applies to, as the account and, index by index, the folder of each
 * and the time of its newest message: the action covers the folder's messages up to that time.
 */
public class MetaThreadsParams {

    private final String mAccount;
    private final List<Long> mFolderIds;
    private final List<Long> mMoveTimes;

    public MetaThreadsParams(String account, List<Long> folderIds, List<Long> moveTimes) {
        // With unequal sizes, the commands' index loops would read past the end of the shorter
        // list, so such input is rejected here; two empty lists pass.
        if (folderIds.size() != moveTimes.size()) {
            throw new IllegalArgumentException("One time per folder: " + folderIds + ", " + moveTimes);
        }
        mAccount = account;
        // Copies wrapped as unmodifiable keep the pairing fixed, since neither the caller nor a
        // command can change one list alone.
        mFolderIds = Collections.unmodifiableList(new ArrayList<>(folderIds));
        mMoveTimes = Collections.unmodifiableList(new ArrayList<>(moveTimes));
    }

    /**
     * @param metaThreads meta threads of one account
     */
    public static MetaThreadsParams from(List<MetaThread> metaThreads) {
        String account = null;
        List<Long> folderIds = new ArrayList<>();
        List<Long> moveTimes = new ArrayList<>();
        for (MetaThread metaThread : metaThreads) {
            // The account is overwritten on each pass, so the last meta thread's account is kept,
            // and an empty input gives a null account. Threads in folder 5 dated 1000 and folder 7
            // dated 2000 give folders [5, 7] and times [1000, 2000].
            account = metaThread.getAccount();
            folderIds.add(metaThread.getFolderId());
            moveTimes.add(metaThread.getDate());
        }
        return new MetaThreadsParams(account, folderIds, moveTimes);
    }

    public String getAccount() {
        return mAccount;
    }

    public List<Long> getFolderIds() {
        return mFolderIds;
    }

    public List<Long> getMoveTimes() {
        return mMoveTimes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MetaThreadsParams)) return false;
        MetaThreadsParams that = (MetaThreadsParams) o;
        return (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null)
                && mFolderIds.equals(that.mFolderIds) && mMoveTimes.equals(that.mMoveTimes);
    }

    @Override
    public int hashCode() {
        int result = mAccount != null ? mAccount.hashCode() : 0;
        result = 31 * result + mFolderIds.hashCode();
        return 31 * result + mMoveTimes.hashCode();
    }

    @Override
    public String toString() {
        return "MetaThreadsParams{" + mAccount + ", folders=" + mFolderIds + ", times=" + mMoveTimes + "}";
    }
}
