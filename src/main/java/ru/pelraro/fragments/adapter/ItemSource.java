package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import ru.pelraro.mailbox.cmd.DataObservable;

/**
 * Provides list items by position and lets adapter data observers subscribe to changes.
 */
public interface ItemSource {

    /**
     * Takes a RecyclerView.AdapterDataObserver, as DataObservable's observers.
     */
    void registerObserver(Object observer);

    void unregisterObserver(Object observer);

    /**
     * Throws IndexOutOfBoundsException for positions outside the source.
     */
    ListItem getItem(int position) throws IndexOutOfBoundsException;

    /**
     * Reloads the items; a source that holds no items of its own has nothing to reload.
     */
    default void onRefresh() {
    }

    /**
     * Stops observing the adapters the source reads; a source that observes none has nothing to
     * stop.
     */
    default void release() {
    }

}
