/*
 * Merges a server-supplied list of one thread's per-folder representations into the stored rows
 * through the ContentMerger callbacks, using folder id as the sort key. onMergeStarted must run
 * before any update: it fills excludedFolderIds with the folders that hold messages of this thread
 * with nonzero changes, and updateRepresentation skips stored rows in those folders. The local
 * range is the thread's whole stored set, ordered by folder id. Each add, update or delete writes
 * through the representation DAO and keeps the thread's in-memory representation collection in
 * step.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MergeThreadReprDelegate")
public class MergeThreadRepresentationDelegate extends ContentMerger.ContentMergerDelegate {
    private static final Log log = Log.getLog(MergeThreadRepresentationDelegate.class);
    /**
     * Orders wrappers by ascending folder id from the sign of the difference of the two ids, which
     * matches the folder_id ordering of the range query; folder 3 against folder 7 gives -4, so
     * folder 3 sorts first.
     */
    private static final Comparator<RepresentationWrapper> folderIdComparator = new Comparator<RepresentationWrapper>() {

        @Override
        public int compare(RepresentationWrapper lhs, RepresentationWrapper rhs) {
            return compareByFolder(lhs, rhs);
        }

        public int compareByFolder(RepresentationWrapper lhs, RepresentationWrapper rhs) {
            return (int) (lhs.representation.getFolderId() - rhs.representation.getFolderId());
        }
    };
    /**
     * Holds the folder ids collected by onMergeStarted whose stored representations must not be
     * overwritten; nothing clears the set, so a reused delegate keeps exclusions from earlier
     * merges.
     */
    private Set<Long> excludedFolderIds = new HashSet<>();
    private Dao<MailThreadRepresentation, Integer> representationDao;
    private Dao<MailThread, Integer> threadDao;
    private String accountName;
    /**
     * Representation queries filter on this thread's generated id, while the message query in
     * onMergeStarted filters on its id.
     */
    private MailThread thread;
    private Dao<MailMessage, String> messageDao;

    /**
     * Each ContentMerger callback casts its Identifier arguments to RepresentationWrapper and
     * forwards to the matching method, so any other Identifier type fails with ClassCastException.
     */
    @Override
    public List getCorrespondingRange(Identifier localStart, Identifier localEnd, List dataToShrink) {
        return getRepresentationsInRange((RepresentationWrapper) localStart, (RepresentationWrapper) localEnd, dataToShrink);
    }

    @Override
    public boolean hasElement(Identifier serverElement) {
        return hasRepresentation((RepresentationWrapper) serverElement);
    }

    @Override
    public void onElementAdded(Identifier serverElement, int pos) {
        addRepresentation((RepresentationWrapper) serverElement, pos);
    }

    @Override
    public void onElementChanged(Identifier serverElement, Identifier storedElement, int pos) {
        updateRepresentation((RepresentationWrapper) serverElement, (RepresentationWrapper) storedElement, pos);
    }

    @Override
    public int removeBottom(Identifier end) {
        return removeAfter((RepresentationWrapper) end);
    }

    @Override
    public int removeTop(Identifier lastLocal) {
        return removeBefore((RepresentationWrapper) lastLocal);
    }

    public MergeThreadRepresentationDelegate(Dao<MailThreadRepresentation, Integer> representationDao,
                                             Dao<MailThread, Integer> threadDao,
                                             Dao<MailMessage, String> messageDao,
                                             String accountName,
                                             MailThread thread) {
        super(folderIdComparator);
        this.representationDao = representationDao;
        this.threadDao = threadDao;
        this.accountName = accountName;
        this.thread = thread;
        this.messageDao = messageDao;
    }

    @Override
    public void onMergeStarted(List data) {
        super.onMergeStarted(data);
        try {
            // Selects the distinct folder ids (grouped on mFolder) of this account's messages in
            // this thread whose changes column is nonzero; each row holds one column, parsed as a
            // long, so pending changes in folders 0 and 5 give {0, 5}.
            final GenericRawResults<String[]> rawResults = messageDao.queryBuilder()
                    .groupBy("mFolder")
                    .selectColumns("mFolder")
                    .where()
                    .ne("changes", 0)
                    .and()
                    .eq("account", accountName)
                    .and()
                    .eq("mail_thread_id", thread.getId())
                    .queryRaw();
            try {
                for (String[] columns : rawResults) {
                    excludedFolderIds.add(Long.parseLong(columns[0]));
                }
            } finally {
                // Closing in finally releases the raw results' database resources even if parsing
                // a row throws.
                rawResults.close();
            }
            if (!excludedFolderIds.isEmpty()) {
                log.d(String.format("Representations of thread %s in folders %s will not be merged", thread, excludedFolderIds));
            } else {
                log.d(String.format("Representations of thread %s will be merged with no exceptions", thread));
            }
        } catch (SQLException e) {
            log.e("Cannot select affected folder ids", e);
        }
    }

    @Override
    public long getWholeDatasetSize() {
        // Counts the stored representations of the thread; a query failure reports 0.
        long now = 0;
        try {
            now = representationDao.queryBuilder()
                    .where()
                    .eq("mail_thread", thread.getGeneratedId())
                    .countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return now;
    }

    /**
     * Ignores both boundaries and the passed list: returns every stored representation of the
     * thread, wrapped and ordered by folder_id ascending, or an empty list if the query fails.
     */
    public List<RepresentationWrapper> getRepresentationsInRange(RepresentationWrapper localStart, RepresentationWrapper localEnd, List<RepresentationWrapper> data) {
        List<RepresentationWrapper> result = null;
        try {
            List<MailThreadRepresentation> representationsInDb = representationDao.query(representationDao.queryBuilder()
                    .orderBy("folder_id", true)
                    .where()
                    .eq("mail_thread", thread.getGeneratedId())
                    .prepare());
            result = new ArrayList<>();
            for (MailThreadRepresentation representation : representationsInDb) {
                result.add(new RepresentationWrapper(representation));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * True when a stored row of this thread has the server element's folder id; matching uses the
     * folder alone, and a query failure answers false.
     */
    public boolean hasRepresentation(RepresentationWrapper serverElement) {
        boolean has = false;
        try {
            has = representationDao.queryBuilder()
                    .where()
                    .eq("folder_id", serverElement.representation.getFolderId())
                    .and()
                    .eq("mail_thread", thread.getGeneratedId())
                    .query()
                    .size() != 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return has;
    }

    /**
     * Deletes the thread's rows whose folder id is strictly below the start element's and returns
     * the count; with stored folders 1, 4 and 9 and start folder 4 only 1 goes. A null start
     * removes every row of the thread, and an SQL error yields 0.
     */
    public int removeBefore(RepresentationWrapper localStart) {
        int removed = 0;
        try {
            if (localStart != null) {
                return deleteRepresentations(representationDao.queryBuilder()
                        .orderBy("folder_id", true)
                        .where()
                        .eq("mail_thread", thread.getGeneratedId())
                        .and()
                        .lt("folder_id", localStart.representation.getFolderId())
                        .query());
            } else {
                removed = removeAllRepresentations();
            }
        } catch (SQLException e) {
            log.e(e.getMessage(), e);
        }
        log.d(removed + " items removed before chunk");
        return removed;
    }

    /**
     * Mirror of removeBefore using folder ids strictly above the end element: stored folders 1, 4
     * and 9 with end folder 4 lose only 9, and a null end removes every row.
     */
    public int removeAfter(RepresentationWrapper localEnd) {
        int removed = 0;
        try {
            if (localEnd != null) {
                return deleteRepresentations(representationDao.queryBuilder()
                        .orderBy("folder_id", true)
                        .where()
                        .eq("mail_thread", thread.getGeneratedId())
                        .and()
                        .gt("folder_id", localEnd.representation.getFolderId())
                        .query());
            } else {
                removed = removeAllRepresentations();
            }
        } catch (SQLException e) {
            log.e(e.getMessage(), e);
        }
        log.d(removed + " items removed after chunk");
        return removed;
    }

    private int removeAllRepresentations() {
        int removed = 0;
        try {
            final List<MailThreadRepresentation> representationsToRemove = representationDao.queryBuilder()
                    .where()
                    .eq("mail_thread", thread.getGeneratedId())
                    .query();
            removed = deleteRepresentations(representationsToRemove);
        } catch (SQLException e) {
            log.e(e.getMessage(), e);
        }
        return removed;
    }

    /**
     * Deletes the rows and then drops the same objects from the thread's in-memory collection so
     * both agree; if the delete throws, the collection is left as it was and 0 is returned.
     */
    private int deleteRepresentations(List<MailThreadRepresentation> representationsToRemove) {
        int removed = 0;
        try {
            removed = representationDao.delete(representationsToRemove);
            thread.getMailThreadRepresentations().removeAll(representationsToRemove);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return removed;
    }

    @Override
    public void onElementsDeleted(List elements, int pos) {
        List<MailThreadRepresentation> representations = new ArrayList<>();
        for (RepresentationWrapper wrapper : (List<RepresentationWrapper>) elements) {
            representations.add(wrapper.representation);
            logOperation("Deleting", wrapper.representation);
        }
        deleteRepresentations(representations);
    }

    public void addRepresentation(RepresentationWrapper serverElement, int pos) {
        // Base bookkeeping runs first; the representation is then bound to this thread and put
        // into its collection before it is saved, so the stored row refers to the thread. Unlike
        // the removal paths, a save failure propagates as IllegalStateException.
        super.onElementAdded(serverElement, pos);
        serverElement.representation.setMailThread(thread);
        attachToThread(serverElement.representation);
        try {
            logOperation("Adding", serverElement.representation);
            representationDao.createOrUpdate(serverElement.representation);
        } catch (SQLException e) {
            throw new IllegalStateException("Can't add element ", e);
        }
    }

    private void attachToThread(MailThreadRepresentation representation) {
        // The contains check keeps the collection free of duplicates when the same representation
        // is added again.
        if (!thread.getMailThreadRepresentations().contains(representation)) {
            thread.getMailThreadRepresentations().add(representation);
        }
    }

    /**
     * Copies the server values onto the stored wrapper's object and saves that one; representations
     * in excluded folders are left untouched.
     */
    public void updateRepresentation(RepresentationWrapper serverWrapper, RepresentationWrapper storedWrapper, int pos) {
        final MailThreadRepresentation serverRepresentation = serverWrapper.representation;
        try {
            // The exclusion check uses the stored folder id. Display fields are copied outright,
            // while counters go through mergeCounters, which can keep local values; pos is not
            // used.
            if (!excludedFolderIds.contains(storedWrapper.representation.getFolderId())) {
                copyFields(serverRepresentation, storedWrapper.representation);
                mergeCounters(serverRepresentation, storedWrapper.representation);
                representationDao.update(storedWrapper.representation);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Can't update element", e);
        }
    }

    /**
     * Copies only display fields; counters, folder id, last message id and the change bitmask are
     * left to mergeCounters or kept as stored.
     */
    private void copyFields(MailThreadRepresentation source, MailThreadRepresentation target) {
        target.setSubject(source.getSubject());
        target.setSnippet(source.getSnippet());
        target.setDate(source.getDate());
        target.setTo(source.getTo());
        target.setFrom(source.getFrom());
        target.setCC(source.getCC());
        target.setBCC(source.getBCC());
        target.setHasAttach(source.hasAttach());
        target.setForwarded(source.isForwarded());
        target.setReplied(source.isReplied());
        target.setTransactionCategory(source.getTransactionCategory());
    }

    private void logOperation(String op, MailThreadRepresentation representation) {
        // The identity hash, printed in hex, tells instances apart in the log even when equals
        // treats them as equal.
        log.d(String.format("%s MTR@%x fldr:%d, msgs:%d",
                op,
                System.identityHashCode(representation),
                representation.getFolderId(),
                representation.getMessagesCount()));
    }

    /**
     * ORs the local change bitmasks of every non-outlaw representation of the given
     * representation's thread and answers bit 1 of the result, so a bit set in any single folder
     * counts for the whole thread. For an outlaw-folder representation only itself is examined,
     * and since outlaw entries are skipped, the answer is false.
     */
    boolean hasUnsyncedChanges(MailThreadRepresentation mailThreadRepresentation) {
        final List<MailThreadRepresentation> representations = new ArrayList<>();
        if (mailThreadRepresentation.isOutlawFolder()) {
            representations.add(mailThreadRepresentation);
        } else {
            representations.addAll(mailThreadRepresentation.getMailThread().getMailThreadRepresentations());
        }
        int allChanges = 0;
        for (MailThreadRepresentation representation : representations) {
            if (!representation.isOutlawFolder()) {
                allChanges = allChanges | representation.getLocalChangesBitmask();
            }
        }
        final ChangesBitmask bitmask = new ChangesBitmask.Builder(allChanges).build();
        return bitmask.getBit(1);
    }

    /**
     * Server values are taken only where no local change is recorded: bit 0 of the target's own
     * mask guards the unread count, the thread-wide check guards the flagged count, and bit 4
     * guards folder id, last message id and message count together.
     */
    private void mergeCounters(MailThreadRepresentation source, MailThreadRepresentation target) {
        final ChangesBitmask localState = new ChangesBitmask.Builder(target.getLocalChangesBitmask()).build();
        if (!localState.getBit(0)) {
            target.setUnreadCount(source.getUnreadCount());
        }
        if (!hasUnsyncedChanges(target)) {
            target.setFlaggedCount(source.getFlaggedCount());
        }
        if (!localState.getBit(4)) {
            target.setFolderId(source.getFolderId());
            target.setLastMessageId(source.getLastMessageId());
            target.setMessagesCount(source.getMessagesCount());
        }
    }

    /**
     * Identifier for a representation whose id is the account name, thread id and folder id joined
     * by underscores, so account "a", thread 12 and folder 3 give "a_12_3". Equality and hash
     * delegate to the wrapped representation.
     */
    static class RepresentationWrapper implements Identifier {
        private MailThreadRepresentation representation;

        @Override
        public Comparable getId() {
            return buildKey();
        }

        @Override
        public void setId(Comparable id) {
            applyKey((String) id);
        }

        RepresentationWrapper(MailThreadRepresentation representation) {
            this.representation = representation;
        }

        public String buildKey() {
            return representation.getMailThread().getAccountName() + "_" + representation.getMailThread().getId() + "_" + representation.getFolderId();
        }

        public void applyKey(String key) {

        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RepresentationWrapper that = (RepresentationWrapper) o;

            if (representation != null ? !representation.equals(that.representation) : that.representation != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return representation != null ? representation.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "RepresentationWrapper{" +
                    "item=" + representation +
                    '}';
        }
    }
}
