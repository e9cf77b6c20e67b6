package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import ru.pelraro.mailbox.cmd.DataObservable;

/**
 * Provides list items by position and lets adapter data observers subscribe to changes.
 */
public interface ItemSource extends DataObservable<RecyclerView.AdapterDataObserver> {

    /**
     * Throws IndexOutOfBoundsException for positions outside the source.
     */
    ListItem getItem(int position) throws IndexOutOfBoundsException;

}
