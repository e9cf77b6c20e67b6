package ru.pelraro.filemanager;

import android.view.View;

import java.util.Collection;

/**
 * The browser activity as its fragments see it: it keeps the selection, shows the "select all"
 * button, and takes the listener of its bottom (confirm) button.
 */
public interface BrowserHost<T> {

    boolean isSelected(T item);

    void setSelected(T item, boolean selected);

    Collection<T> getSelected();

    /**
     * Called after a fragment changed the selection, so the counters and buttons follow it.
     */
    void onSelectionChanged();

    /**
     * The same as onSelectionChanged, as the gallery loader calls it.
     */
    void notifySelectionChanged();

    void setSelectAllListener(View.OnClickListener listener);

    void setSelectAllVisible(boolean visible);

    void registerClickListener(View.OnClickListener listener);

    void onFragmentReady();
}
