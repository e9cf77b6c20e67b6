package ru.pelraro.mailbox.cmd.imap;

import java.util.HashSet;
import java.util.Set;

/**
 * Folder ids for IMAP folders that are not system folders: the same name always gives the same
 * id, so stored folders keep their ids across syncs, and the registered (system) ids are never
 * given out. (The name is the one the folder loader uses.)
 */
class PanelHost {

    /**
     * Above every system folder id, so derived ids do not collide with them.
     */
    private static final long FIRST_ID = 1000000L;

    private final Set<Long> reserved = new HashSet<>();

    void register(long... ids) {
        for (long id : ids) {
            reserved.add(id);
        }
    }

    long idForName(String name) {
        long id = FIRST_ID + (name.hashCode() & 0x7fffffffL);
        while (reserved.contains(id)) {
            id++;
        }
        return id;
    }
}
