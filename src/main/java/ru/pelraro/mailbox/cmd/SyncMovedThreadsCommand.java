/*
 * Pushes locally changed threads to the server by turning each thread's folder history into queued
 * move, spam, restore and trash commands. The constructor queues a database select of threads
 * marked by the change mask. On its result, each representation passes through processMoveHistory
 * and collectLocalChange, then the whole list through collectGroupChanges, all filling one
 * ThreadChangesCollector, which queues commands in batches of at most 100. As each thread post
 * finishes, its ids join or leave the clear set; after the last post, one command clears the mask
 * bit for that set.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.ClearThreadsMarksAndPayloadDbCmd;
import ru.pelraro.mailbox.cmd.database.ClearThreadsMarksDbCmd;
import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.MoveThreadCommand;
import ru.pelraro.mailbox.cmd.server.RemoveThreadCmd;
import ru.pelraro.mailbox.cmd.server.RestoreThreadCommand;
import ru.pelraro.mailbox.cmd.server.SpamThreadCommand;
import ru.pelraro.mailbox.cmd.server.ThreadPostBaseParams;
import ru.pelraro.mailbox.cmd.server.ThreadPostCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.utils.CollectionUtils2;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncMovedThreadsCmd", logLevel = Level.D)
public class SyncMovedThreadsCommand extends BaseMailboxCommand {

    /**
     * The single-bit mask used both to select changed threads and to clear their marks, so both
     * steps act on the same change bit.
     */
    private final ChangesBitmask changesMask;
    /**
     * A shared accumulator. It is filled when the select result arrives and reused for every later
     * thread-post result.
     */
    private final ThreadChangesCollector collector;
    private static final Log log = Log.getLog(SyncMovedThreadsCommand.class);

    public SyncMovedThreadsCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        changesMask = new ChangesBitmask.Builder(0).setBit(4, true).build();
        collector = new ThreadChangesCollector(mailboxContext, context, this);
        addCommand(new SelectLocalChangedThreadsDbCmd(context, new SelectLocalChangedThreadsDbCmd.Params(
                mailboxContext.getProfile().getLogin(), changesMask)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        if (command instanceof SelectLocalChangedThreadsDbCmd) {
            AsyncDbHandler.CommonResponse<MailThreadRepresentation, SelectLocalChangedThreadsDbCmd> r = (AsyncDbHandler.CommonResponse<MailThreadRepresentation, SelectLocalChangedThreadsDbCmd>) result;
            // A cancelled select or a null response queues nothing, so no thread posts run and
            // flushClearMarks is never reached.
            if (r != null && !command.isCancelled()) {
                List<MailThreadRepresentation> representations = r.getList();
                for (MailThreadRepresentation representation : representations) {
                    processMoveHistory(collector, representation);
                    collectLocalChange(collector, representation);
                }
                // This runs once over the full list because move groups are formed across threads
                // by step position and folder pair.
                collectGroupChanges(collector, representations);
                // The flush order sets the queue order of the server commands: spam, then restore,
                // then moves, then trash.
                collector.flushSpam();
                collector.flushRestore();
                collector.flushMoves();
                collector.flushTrash();
            }
        } else if (command instanceof ThreadPostCommand) {
            ThreadPostCommand threadMove = (ThreadPostCommand) command;
            // A terminal status drops the post's ids from the clear set, so those rows keep their
            // marks. An OK result adds them. Any other status leaves the set unchanged.
            if (SyncMailItemsCommand.isStatusTerminal(threadMove)) {
                collector.removeChangedIds(((ThreadPostBaseParams) threadMove.getParams()).getRepresentationIds());
            } else if (CommandStatusUtils.statusOK(threadMove.getResult())) {
                collector.addAllChangedIds(((ThreadPostBaseParams) threadMove.getParams()).getRepresentationIds());
            }
            // This is checked after each post, so the clear-marks command is queued after the
            // final post. The clear command is not a ThreadPostCommand, so it does not come back
            // here.
            if (!hasMoreCommands()) {
                collector.flushClearMarks();
            }
        }
        return result;
    }

    @Override
    protected void onExecutionComplete() {
        super.onExecutionComplete();
        // The result is OK regardless of how individual posts ended; their outcomes only change
        // which ids get cleared.
        setResult(new CommandStatus.OK());
    }

    /**
     * Chooses spam or restore from the folder history. Examples: [A, B, FOLDER_ID_SPAM] queues
     * spam for the thread in A and B. [A, FOLDER_ID_SPAM, B] queues one restore at FOLDER_ID_SPAM.
     * [A, FOLDER_ID_SPAM, FOLDER_ID_TRASH] loses its last entry first, so it is treated as ending
     * in FOLDER_ID_SPAM.
     */
    private void processMoveHistory(ThreadChangesCollector collector, MailThreadRepresentation representation) {
        final LinkedList<Long> history = buildHistory(representation);
        // Only the first -1 entry is removed, so the checks that follow compare against folder
        // ids.
        history.remove(Long.valueOf(-1L));

        if (history.getLast() == MailBoxFolder.FOLDER_ID_TRASH) {
            //a trailing move to folder 500002 is ignored here
            history.removeLast();
        }
        // The trailing test must run first, because hasMiddleMarker alone also returns true for a
        // history ending in FOLDER_ID_SPAM.
        if (hasTrailingMarker(history)) {
            //history ends in folder 950: mark as spam in the earlier folders, dropping the last entry
            Collection<MailThreadRepresentation> spamCandidates = buildRepresentations(representation, history.subList(0, history.size() - 1));
            // Spam is posted once per earlier folder, and those representations also join the set
            // of ids to clear.
            collector.queueSpam(spamCandidates);
            collector.addChangedIds(spamCandidates);
        } else if (hasMiddleMarker(history)) {
            //history passed through folder 950: use a single folder to get one representation
            Collection<MailThreadRepresentation> restoreCandidates = buildRepresentations(representation, Collections.singletonList(MailBoxFolder.FOLDER_ID_SPAM));
            // Restore always uses a single representation at FOLDER_ID_SPAM, however many folders
            // came before it.
            collector.queueRestore(restoreCandidates);
            collector.addChangedIds(restoreCandidates);

        }
    }

    private boolean hasTrailingMarker(LinkedList<Long> history) {
        return !history.isEmpty() && history.getLast() == MailBoxFolder.FOLDER_ID_SPAM;
    }

    /**
     * The payload's folder list in stored order, followed by the current folder id, so the last
     * entry is where the thread is now.
     */
    private LinkedList<Long> buildHistory(MailThreadRepresentation representation) {
        LinkedList<Long> history = new LinkedList<>();
        history.addAll(representation.getPayloadAsFoldersList());
        history.add(representation.getFolderId());
        return history;
    }


    /**
     * Turns each usable history into indexed src/dst nodes and adds its source-folder
     * representations to the clear set. Nodes from all threads are then sorted by step index and
     * handed to the collector, so every thread's first hop is grouped and queued before any second
     * hop.
     */
    void collectGroupChanges(ThreadChangesCollector collector, List<MailThreadRepresentation> representations) {

        List<IndexedThreadNode> groupTree = new ArrayList<>();

        log.d("representations : " + representations);
        for (MailThreadRepresentation representation : representations) {
            LinkedList<Long> originHistory = buildHistory(representation);
            originHistory.remove(Long.valueOf(-1L));

            log.d("history string : " + representation.getLocalChangesPayload());
            log.d("history origin : " + Arrays.toString(originHistory.toArray()));
            //skip histories shorter than two folders or ending in folder 950
            if (originHistory.size() < 2 || originHistory.getLast() == MailBoxFolder.FOLDER_ID_SPAM) {
                continue;
            }

            //drop or replace a folder 950 inside the history
            if (hasMiddleMarker(originHistory)) {
                // Examples: [FOLDER_ID_INBOX, FOLDER_ID_SPAM, B] becomes [FOLDER_ID_INBOX, B], and
                // [A, FOLDER_ID_SPAM, B] becomes [A, FOLDER_ID_INBOX, B]. Only the first
                // FOLDER_ID_SPAM entry is removed or replaced.
                if (originHistory.contains(MailBoxFolder.FOLDER_ID_INBOX)) {
                    originHistory.remove(Long.valueOf(MailBoxFolder.FOLDER_ID_SPAM));
                } else {
                    originHistory.set(originHistory.indexOf(MailBoxFolder.FOLDER_ID_SPAM), MailBoxFolder.FOLDER_ID_INBOX);
                }
            }
            //the last folder is the destination, not a source
            Collection<MailThreadRepresentation> fixedRepresentations = buildRepresentations(representation, originHistory.subList(0, originHistory.size() - 1));

            log.d("history modified : " + Arrays.toString(originHistory.toArray()));

            // Each node carries the thread id, last message id and generated row id, which
            // toRepresentation later uses to rebuild one representation per node.
            List<IndexedThreadNode> foldersThreadNodes = buildThreadNodes(originHistory, representation.getMailThread().getId(), representation.getLastMessageId(),
                    representation.getGeneratedId());
            log.d("separated nodes : " + Arrays.toString(foldersThreadNodes.toArray()));
            groupTree.addAll(foldersThreadNodes);
            collector.addChangedIds(fixedRepresentations);
        }
        // The sort compares only the step position. Collections.sort is stable, so nodes with the
        // same position keep their thread order.
        Collections.sort(groupTree);
        log.d("groupTree : " + groupTree);
        addGroupNodes(collector, groupTree);
    }

    private void addGroupNodes(ThreadChangesCollector collector, List<IndexedThreadNode> groupTree) {
        for (IndexedThreadNode indexFoldersThreadNode : groupTree) {
            collector.addMoveNode(indexFoldersThreadNode);
        }
    }

    /**
     * Each two-element group from CollectionUtils2.split becomes a src/dst node tagged with its
     * group index i. That index is the step position later used for sorting and grouping.
     */
    private List<IndexedThreadNode> buildThreadNodes(List<Long> fixedOriginHistory, String threadId, String lastMsgId, int rowId) {
        List<IndexedThreadNode> sources = new ArrayList<>();
        List pairs = CollectionUtils2.split(fixedOriginHistory, 2, ArrayList.class);
        for (int i = 0; i < pairs.size(); i++) {
            List<Long> pair = (List<Long>) pairs.get(i);
            Long src = pair.get(0);
            Long dst = pair.get(1);
            SrcDstFolderPair folders = new SrcDstFolderPair(src, dst);
            ThreadTuple thread = new ThreadTuple(threadId, lastMsgId, rowId);
            FoldersThreadNode node = new FoldersThreadNode(folders, thread);
            sources.add(new IndexedThreadNode(i, node));
        }
        return sources;
    }

    /**
     * True when FOLDER_ID_SPAM appears anywhere and the last entry is neither FOLDER_ID_TRASH nor
     * -1. Callers rule out a trailing FOLDER_ID_SPAM separately.
     */
    private boolean hasMiddleMarker(LinkedList<Long> history) {
        return history.contains(MailBoxFolder.FOLDER_ID_SPAM)
                && history.getLast() != MailBoxFolder.FOLDER_ID_TRASH
                && history.getLast() != -1L;
    }

    /**
     * Builds one representation of the same thread per listed folder through
     * ThreadPostBaseParams.Builder; a one-folder list gives one representation.
     */
    private Collection<MailThreadRepresentation> buildRepresentations(MailThreadRepresentation representation, List<Long> subList) {
        ThreadPostBaseParams.Builder representations = new ThreadPostBaseParams.Builder();
        for (Long folderId : subList) {
            representations.addRepresentation(representation, folderId);
        }
        return representations.build();
    }

    /**
     * Queues a thread for removal only when its current folder id is -1 and the entry before it is
     * FOLDER_ID_TRASH. The -1 entry is kept here because it is the value being tested.
     */
    private void collectLocalChange(ThreadChangesCollector collector, MailThreadRepresentation representation) {
        LinkedList<Long> history = buildHistory(representation);
        if (history.size() >= 2 && history.getLast() == -1L && history.get(history.size() - 2) == MailBoxFolder.FOLDER_ID_TRASH) {
            collector.queueTrash(Collections.singletonList(representation));
            collector.addChangedIds(Collections.singletonList(representation));
        }
    }

    /**
     * Collects queued changes and the ids to clear, then turns each queue into commands added to
     * the owning command. Each flush empties its queue after queuing, so a second flush of the
     * same queue adds nothing.
     */
    static class ThreadChangesCollector {
        private final MailboxContext mailboxContext;
        private final Context context;
        private final SyncMovedThreadsCommand owner;
        /**
         * The largest number of items per server command; partition splits any larger queue.
         */
        private int batchSize = 100;
        private Collection<MailThreadRepresentation> spamQueue = new ArrayList<>();
        private Collection<MailThreadRepresentation> restoreQueue = new ArrayList<>();
        /**
         * Keyed by IndexedThreadNode, whose equality is step position plus src/dst folders and
         * ignores the thread. The same hop of different threads at the same step therefore shares
         * one group and one move command per batch.
         */
        private Map<IndexedThreadNode, Collection<MailThreadRepresentation>> moveGroups = new LinkedHashMap<>();
        private Collection<MailThreadRepresentation> trashQueue = new ArrayList<>();
        /**
         * A TreeSet keeps the ids sorted and unique, so a row added from several paths is cleared
         * once.
         */
        private Collection<Integer> changedIds = new TreeSet<>();

        ThreadChangesCollector(@NonNull MailboxContext mailboxContext, @NonNull Context context, @NonNull SyncMovedThreadsCommand owner) {
            this.mailboxContext = mailboxContext;
            this.context = context;
            this.owner = owner;
        }

        public void queueSpam(Collection<MailThreadRepresentation> spamCandidates) {
            spamQueue.addAll(spamCandidates);
        }

        public void queueRestore(Collection<MailThreadRepresentation> restoreCandidates) {
            restoreQueue.addAll(restoreCandidates);
        }


        public void addMoveNode(IndexedThreadNode indexedThreadNode) {
            // Creates the group list on first use; each node adds one representation placed at its
            // source folder.
            Collection<MailThreadRepresentation> representations = moveGroups.get(indexedThreadNode);
            if (representations == null) {
                representations = new ArrayList<>();
                moveGroups.put(indexedThreadNode, representations);
            }
            representations.add(indexedThreadNode.toRepresentation());
        }

        public void queueTrash(Collection<MailThreadRepresentation> trashCandidates) {
            trashQueue.addAll(trashCandidates);
        }

        public void addChangedIds(Collection<MailThreadRepresentation> representations) {
            for (MailThreadRepresentation representation : representations) {
                changedIds.add(representation.getId());
            }
        }

        public void addAllChangedIds(Set<Integer> ids) {
            changedIds.addAll(ids);
        }

        public void removeChangedIds(Collection<Integer> representations) {
            changedIds.removeAll(representations);
        }

        public void flushTrash() {
            // Every trashed representation is posted at FOLDER_ID_TRASH, one builder per batch.
            for (Collection<MailThreadRepresentation> representations : partition(trashQueue)) {
                ThreadPostBaseParams.Builder builder = new ThreadPostBaseParams.Builder();
                for (MailThreadRepresentation representation : representations) {
                    builder.addRepresentation(representation, MailBoxFolder.FOLDER_ID_TRASH);
                }
                enqueueThreadPost(builder);
            }
            trashQueue.clear();
        }

        void enqueueThreadPost(ThreadPostBaseParams.Builder builder) {
            // Trash batches are sent as RemoveThreadCmd commands added to the owning command.
            owner.addCommand(new RemoveThreadCmd(context, new ThreadPostBaseParams(mailboxContext, builder.build())));
        }

        public void flushMoves() {
            // Iterates in LinkedHashMap insertion order, which follows the sorted step positions,
            // so step-0 moves are queued before step-1 moves.
            for (Map.Entry<IndexedThreadNode, Collection<MailThreadRepresentation>> group : moveGroups.entrySet()) {
                // The destination comes from the group key's folder pair; the grouped
                // representations already sit at the source folder.
                Long dstId = group.getKey().getFoldersNode().first.getDstFolderId();
                for (Collection<MailThreadRepresentation> partition : partition(group.getValue())) {
                    enqueueMove(dstId, partition);
                }
            }
            moveGroups.clear();
        }

        void enqueueMove(Long dstId, Collection<MailThreadRepresentation> representations) {
            owner.addCommand(new MoveThreadCommand(context, new MoveThreadCommand.Params(mailboxContext, dstId, representations)));
        }

        public void flushRestore() {
            for (Collection<MailThreadRepresentation> batch : partition(restoreQueue)) {
                postRestore(batch);
            }
            restoreQueue.clear();
        }

        private void postRestore(Collection<MailThreadRepresentation> batch) {
            owner.addCommand(new RestoreThreadCommand(context, new ThreadPostBaseParams(mailboxContext, batch)));
        }

        public void flushSpam() {
            for (Collection<MailThreadRepresentation> partition : partition(spamQueue)) {
                enqueueSpam(partition);
            }
            spamQueue.clear();
        }

        private void enqueueSpam(Collection<MailThreadRepresentation> partition) {
            owner.addCommand(new SpamThreadCommand(context, new SpamThreadCommand.Params(mailboxContext, partition)));
        }

        public void flushClearMarks() {
            if (!changedIds.isEmpty()) {
                // Uses the same mask as the select, so only that change bit is cleared. Emptying
                // the set afterwards stops a repeat call from queuing a second command.
                owner.addCommand(new ClearThreadsMarksAndPayloadDbCmd(context, new ClearThreadsMarksDbCmd.Params(changedIds, owner.changesMask)));
                changedIds.clear();
            }
        }

        /**
         * With batchSize 100, 250 items give (250 + 99) / 100 = 3 batches of 100, 100 and 50,
         * filled in iteration order by i / batchSize. An empty queue gives no batches, and 100 or
         * fewer items give one batch holding the queue itself.
         */
        public <T> Collection<Collection<T>> partition(Collection<T> queue) {
            Collection<Collection<T>> result;
            if (queue.isEmpty()) {
                result = Collections.emptyList();
            } else if (queue.size() <= batchSize) {
                result = Collections.singletonList(queue);
            } else {
                List<Collection<T>> batches = new ArrayList<>();
                //create collections first
                for (int i = 0; i < (queue.size() + batchSize - 1) / batchSize; i++) {
                    batches.add(new ArrayList<T>(batchSize));
                }
                int i = 0;
                for (T o : queue) {
                    batches.get(i / batchSize).add(o);
                    i++;
                }
                result = batches;
            }
            return result;
        }
    }

    /**
     * A source/destination folder pair. Equality and hash use both ids, and compareTo orders by
     * destination first, then by source.
     */
    private static class SrcDstFolderPair extends Pair<Long, Long> implements Comparable {
        private final Long srcFolderId;
        private final Long dstFolderId;

        @Override
        public int compareTo(@NonNull Object another) {
            return compareToFolders((SrcDstFolderPair) another);
        }

        public SrcDstFolderPair(Long srcFolderId, Long dstFolderId) {
            super(srcFolderId, dstFolderId);
            this.srcFolderId = srcFolderId;
            this.dstFolderId = dstFolderId;
        }

        /**
         * first and second are the Pair fields set by the constructor; the private copies hold the
         * same values and are used by equals and hashCode.
         */
        Long getSrcFolderId() {
            return first;
        }

        Long getDstFolderId() {
            return second;
        }

        public int compareToFolders(@NonNull SrcDstFolderPair another) {
            int dst = compareLongs(getDstFolderId(), another.getDstFolderId());
            if (dst == 0) {
                dst = compareLongs(getSrcFolderId(), another.getSrcFolderId());
            }
            return dst;
        }

        private static int compareLongs(long l, long l1) {
            return (l < l1 ? -1 : (l == l1 ? 0 : 1));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SrcDstFolderPair)) return false;

            SrcDstFolderPair that = (SrcDstFolderPair) o;

            return !(srcFolderId != null ? !srcFolderId.equals(that.srcFolderId) : that.srcFolderId != null)
                    && !(dstFolderId != null ? !dstFolderId.equals(that.dstFolderId) : that.dstFolderId != null);

        }

        @Override
        public int hashCode() {
            int result = srcFolderId != null ? srcFolderId.hashCode() : 0;
            result = 31 * result + (dstFolderId != null ? dstFolderId.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("SrcDstFolderPair{");
            sb.append("src=").append(getSrcFolderId());
            sb.append(", dst=").append(getDstFolderId());
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * A hop tagged with its step position. compareTo uses only the position, while equality and
     * hash also include the folders node, whose own equality covers only the folder pair.
     */
    static class IndexedThreadNode extends Pair<Integer, FoldersThreadNode> implements Comparable {
        private final Integer position;
        private final FoldersThreadNode foldersNode;

        @Override
        public int compareTo(@NonNull Object another) {
            return compareToNode((IndexedThreadNode) another);
        }

        public IndexedThreadNode(Integer position, FoldersThreadNode foldersNode) {
            super(position, foldersNode);
            this.position = position;
            this.foldersNode = foldersNode;
        }

        Integer getPosition() {
            return first;
        }

        FoldersThreadNode getFoldersNode() {
            return second;
        }

        public int compareToNode(@NonNull IndexedThreadNode another) {
            return compareInts(getPosition(), another.getPosition());
        }

        private static int compareInts(int l, int l1) {
            return (l < l1 ? -1 : (l == l1 ? 0 : 1));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof IndexedThreadNode)) return false;

            IndexedThreadNode that = (IndexedThreadNode) o;

            return !(position != null ? !position.equals(that.position) : that.position != null)
                    && !(foldersNode != null ? !foldersNode.equals(that.foldersNode) : that.foldersNode != null);

        }

        @Override
        public int hashCode() {
            int result = position != null ? position.hashCode() : 0;
            result = 31 * result + (foldersNode != null ? foldersNode.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("IndexFoldersThreadNode{");
            sb.append("position=").append(getPosition());
            sb.append(", FoldersThreadNode=").append(getFoldersNode());
            sb.append('}');
            return sb.toString();
        }

        /**
         * Rebuilds a minimal representation for a move: thread id, last message id and row id come
         * from the tuple, and the folder id is set to the hop's source folder.
         */
        MailThreadRepresentation toRepresentation() {
            MailThreadRepresentation representation = new MailThreadRepresentation();
            MailThread thread = new MailThread();
            thread.setId(getFoldersNode().second.getThreadId());
            representation.setLastMessageId(getFoldersNode().second.getLastMessageId());
            representation.setMailThread(thread);
            representation.setFolderId(getFoldersNode().first.getSrcFolderId());
            representation.setId(getFoldersNode().second.getRowId());
            return representation;
        }


    }

    /**
     * Equality and hash use only the folder pair, not the thread tuple, which is what lets nodes
     * from different threads share a move group.
     */
    private static class FoldersThreadNode extends Pair<SrcDstFolderPair, ThreadTuple> {
        private final SrcDstFolderPair folderPair;
        private final ThreadTuple threadTuple;

        public FoldersThreadNode(SrcDstFolderPair folderPair, ThreadTuple threadTuple) {
            super(folderPair, threadTuple);
            this.folderPair = folderPair;
            this.threadTuple = threadTuple;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FoldersThreadNode)) return false;
            FoldersThreadNode that = (FoldersThreadNode) o;
            return first.equals(that.first);
        }

        @Override
        public int hashCode() {
            return first.hashCode();
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("FoldersThreadNode{");
            sb.append("mFirst=").append(folderPair);
            sb.append(", mSecond=").append(threadTuple);
            sb.append('}');
            return sb.toString();
        }

    }

    /**
     * The Pair holds the thread id and last message id, with the database row id kept alongside.
     * Equality requires the same class, both pair values and the same row id.
     */
    private static class ThreadTuple extends Pair<String, String> {
        private final int rowId;

        public ThreadTuple(String threadId, String lastMessageId, int dbRowId) {
            super(threadId, lastMessageId);
            this.rowId = dbRowId;
        }

        String getThreadId() {
            return first;
        }

        String getLastMessageId() {
            return second;
        }

        int getRowId() {
            return rowId;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ThreadTuple{");
            sb.append("threadId=").append(getThreadId());
            sb.append(", lastMsgId=").append(getLastMessageId());
            sb.append(", mRowId=").append(rowId);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            ThreadTuple that = (ThreadTuple) o;

            return rowId == that.rowId;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + rowId;
            return result;
        }
    }
}
