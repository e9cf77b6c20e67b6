package ru.pelraro.mailbox.cmd.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows a change overwrote, entry by entry in the order they were saved; {@link UndoDbCmd}
 * writes them back.
 */
public class UndoParams {

    private final List<UndoEntry> mEntries = new ArrayList<>();

    public void addEntry(UndoEntry<?> entry) {
        mEntries.add(entry);
    }

    public void add(UndoEntry<?> entry) {
        addEntry(entry);
    }

    public List<UndoEntry> getEntries() {
        return Collections.unmodifiableList(mEntries);
    }
}
