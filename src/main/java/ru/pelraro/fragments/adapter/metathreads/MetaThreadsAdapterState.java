package ru.pelraro.fragments.adapter.metathreads;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MetaThread;

/**
 * Selection and edit mode of the meta thread list, kept across state saving. A thread is known
 * by its folder id, which is unique in the list (the adapter uses it as the item id).
 */
public class MetaThreadsAdapterState implements Serializable {

    private static final long serialVersionUID = -2719454327360512946L;

    private final LinkedHashMap<Long, MetaThread> selected = new LinkedHashMap<>();
    private boolean editMode;

    public int getSelectionLength() {
        return selected.size();
    }

    public boolean isSelected(@NonNull MetaThread thread) {
        return selected.containsKey(thread.getFolderId());
    }

    public void select(@NonNull MetaThread thread) {
        selected.put(thread.getFolderId(), thread);
    }

    public void unselect(@NonNull MetaThread thread) {
        selected.remove(thread.getFolderId());
    }

    public void unselectAll() {
        selected.clear();
    }

    public List<MetaThread> getSelectedMetaThreads() {
        return new ArrayList<>(selected.values());
    }

    /**
     * Drops the selected threads that are no longer listed, and keeps the fresh copies of the
     * others.
     */
    public void syncWithNewMetaThreads(@NonNull List<MetaThread> metaThreads) {
        Map<Long, MetaThread> fresh = new LinkedHashMap<>();
        for (MetaThread thread : metaThreads) {
            if (selected.containsKey(thread.getFolderId())) {
                fresh.put(thread.getFolderId(), thread);
            }
        }
        selected.clear();
        selected.putAll(fresh);
    }

    public boolean isInEditMode() {
        return editMode;
    }

    public void enterEditMode() {
        editMode = true;
    }

    public void leaveEditMode() {
        editMode = false;
    }
}
