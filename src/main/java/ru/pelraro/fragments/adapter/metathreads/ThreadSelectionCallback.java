package ru.pelraro.fragments.adapter.metathreads;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.MetaThread;

/**
 * What a meta thread row asks of its adapter: record a selection change, and whether a tap
 * selects (edit mode) or opens.
 */
public interface ThreadSelectionCallback {

    void setThreadSelected(@NonNull MetaThread thread, boolean selected);

    boolean isInEditMode();
}
