package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.AppendUID;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Where moved messages went: each (folder, UID) before a move mapped to its (folder, UID) after.
 */
public class UidMap {

    private final Map<Key, Key> moves = new HashMap<>();

    public Key[] keysFor(String folderName, long[] uids) {
        Key[] keys = new Key[uids.length];
        for (int i = 0; i < uids.length; i++) {
            keys[i] = new Key(folderName, uids[i]);
        }
        return keys;
    }

    /**
     * A null entry (the server gave no new UID for a message) stays null.
     */
    public Key[] keysFor(String folderName, AppendUID[] uids) {
        Key[] keys = new Key[uids.length];
        for (int i = 0; i < uids.length; i++) {
            keys[i] = uids[i] == null ? null : new Key(folderName, uids[i].uid);
        }
        return keys;
    }

    /**
     * Maps each source key to the target key at the same position; unmatched positions are
     * skipped.
     */
    public void put(Key[] from, Key[] to) {
        for (int i = 0; i < from.length && i < to.length; i++) {
            if (to[i] != null) {
                moves.put(from[i], to[i]);
            }
        }
    }

    /**
     * The message's new place, keeping its date; null when it was not moved.
     */
    @Nullable
    public MessageLocator lookup(MessageLocator message) {
        Key target = moves.get(new Key(message.getFolderName(), message.getUid()));
        return target == null ? null : new MessageLocator(target.folderName, message.getDate(), target.uid);
    }

    void putAll(UidMap other) {
        moves.putAll(other.moves);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof UidMap && moves.equals(((UidMap) o).moves);
    }

    @Override
    public int hashCode() {
        return moves.hashCode();
    }

    public static final class Key {
        private final String folderName;
        private final long uid;

        Key(String folderName, long uid) {
            this.folderName = folderName;
            this.uid = uid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;
            Key key = (Key) o;
            return uid == key.uid && folderName.equals(key.folderName);
        }

        @Override
        public int hashCode() {
            return 31 * folderName.hashCode() + (int) (uid ^ (uid >>> 32));
        }
    }
}
