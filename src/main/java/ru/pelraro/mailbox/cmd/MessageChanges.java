package ru.pelraro.mailbox.cmd;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a local change of messages did to the threads of each folder: how many messages became
 * unread or read, flagged or unflagged, and how many unread, flagged and all messages moved from
 * one folder to another. The thread representation, folder and account counters are brought up to
 * date from it.
 */
public class MessageChanges {

    private final Counter mUnreadChanges = new Counter();
    private final Counter mFlagChanges = new Counter();
    private final Counter mUnreadCounter = new Counter();
    private final Counter mFlaggedCounter = new Counter();
    private final Counter mMessagesCounter = new Counter();

    public Counter getUnreadChanges() {
        return mUnreadChanges;
    }

    public Counter getFlagChanges() {
        return mFlagChanges;
    }

    public Counter getUnreadCounter() {
        return mUnreadCounter;
    }

    public Counter getFlaggedCounter() {
        return mFlaggedCounter;
    }

    public Counter getMessagesCounter() {
        return mMessagesCounter;
    }

    public boolean hasChanges() {
        return !mUnreadChanges.isEmpty() || !mFlagChanges.isEmpty() || !mUnreadCounter.isEmpty()
                || !mFlaggedCounter.isEmpty() || !mMessagesCounter.isEmpty();
    }

    /**
     * Unread messages of every thread and folder after both the marks and the moves.
     */
    public Counter getUnreadTotal() {
        return new Counter().addAll(mUnreadChanges).addAll(mUnreadCounter);
    }

    /**
     * Flagged messages of every thread and folder after both the marks and the moves.
     */
    public Counter getFlaggedTotal() {
        return new Counter().addAll(mFlagChanges).addAll(mFlaggedCounter);
    }

    @Override
    public String toString() {
        return "MessageChanges{unread=" + mUnreadChanges + ", flag=" + mFlagChanges + ", unreadMoved="
                + mUnreadCounter + ", flaggedMoved=" + mFlaggedCounter + ", moved=" + mMessagesCounter + "}";
    }

    /**
     * Signed changes of a count, per thread (server id) and folder. Pairs whose change comes back
     * to zero are dropped.
     */
    public static class Counter {

        private final Map<String, Map<Long, Integer>> mChanges = new HashMap<>();

        public void markSet(String threadId, long folderId) {
            add(threadId, folderId, 1);
        }

        public void markUnset(String threadId, long folderId) {
            add(threadId, folderId, -1);
        }

        public void move(String threadId, long fromFolderId, long toFolderId, int count) {
            add(threadId, fromFolderId, -count);
            add(threadId, toFolderId, count);
        }

        public void add(String threadId, long folderId, int change) {
            Map<Long, Integer> folders = mChanges.get(threadId);
            if (folders == null) {
                folders = new HashMap<>();
                mChanges.put(threadId, folders);
            }
            Integer old = folders.get(folderId);
            int value = (old == null ? 0 : old) + change;
            if (value == 0) {
                folders.remove(folderId);
                if (folders.isEmpty()) {
                    mChanges.remove(threadId);
                }
            } else {
                folders.put(folderId, value);
            }
        }

        Counter addAll(Counter other) {
            for (Map.Entry<String, Map<Long, Integer>> thread : other.mChanges.entrySet()) {
                for (Map.Entry<Long, Integer> folder : thread.getValue().entrySet()) {
                    add(thread.getKey(), folder.getKey(), folder.getValue());
                }
            }
            return this;
        }

        /**
         * @return the change of the folder summed over its threads
         */
        public int getChange(long folderId) {
            int sum = 0;
            for (Map<Long, Integer> folders : mChanges.values()) {
                Integer change = folders.get(folderId);
                if (change != null) {
                    sum += change;
                }
            }
            return sum;
        }

        public Set<Long> getFolders() {
            Set<Long> result = new HashSet<>();
            for (Map<Long, Integer> folders : mChanges.values()) {
                result.addAll(folders.keySet());
            }
            return result;
        }

        /**
         * @return folder id to change, per thread server id
         */
        public Map<String, Map<Long, Integer>> getChanges() {
            return Collections.unmodifiableMap(mChanges);
        }

        public boolean isEmpty() {
            return mChanges.isEmpty();
        }

        @Override
        public String toString() {
            return mChanges.toString();
        }
    }
}
