/*
 * Passes each undo callback on to a fixed list of listeners, in list order. The list is copied
 * when the object is built, so later changes to the caller's list do not reach it. An exception
 * from one listener stops the calls to the listeners after it.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes each undo event to every listener it was made with, in order.
 */
public class UndoPreparedCompositeListener implements UndoPreparedListener {

    private static final long serialVersionUID = 1L;

    private final List<UndoPreparedListener> listeners;

    public UndoPreparedCompositeListener(List<? extends UndoPreparedListener> listeners) {
        this.listeners = new ArrayList<>(listeners);
    }

    @Override
    public void onUndoPrepared() {
        for (UndoPreparedListener listener : listeners) {
            listener.onUndoPrepared();
        }
    }

    @Override
    public void onUndoCancelled() {
        for (UndoPreparedListener listener : listeners) {
            listener.onUndoCancelled();
        }
    }

    @Override
    public void onUndoRun(@NonNull Context context) {
        for (UndoPreparedListener listener : listeners) {
            listener.onUndoRun(context);
        }
    }
}
