/*
 * Treats several undoable commands as one: undo and flush are forwarded to each member, and the
 * group's own listeners hear a single event for each. Members report readiness through one shared
 * inner listener. It counts prepared events and notifies the group's listeners when the count
 * equals the number of members. Both lists are copy-on-write, so members and listeners may be
 * added while a notification loop is running.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class UndoableCommandGroup implements UndoableCommand {

    private final Context context;

    @Override
    public void registerObserver(UndoPreparedListener observer) {
        addListener(observer);
    }

    @Override
    public void unregisterObserver(UndoPreparedListener observer) {
        removeListener(observer);
    }

    private final List<UndoableCommand> undoables;
    private final List<UndoPreparedListener> listeners;
    /**
     * Never reset. For example, with two members the first prepared event brings it to 1 and the
     * second to 2, which equals the size and fires notifyPrepared.
     */
    private AtomicInteger preparedCount = new AtomicInteger(0);

    private final UndoPreparedListener listener = new GroupUndoListener();

    public UndoableCommandGroup(@NonNull Context context) {
        this.context = context;
        undoables = new CopyOnWriteArrayList<>();
        listeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Registering the shared listener makes this member's prepared event count toward the group
     * total.
     */
    public void addUndoable(@NonNull  UndoableCommand undoableCommand) {
        undoables.add(undoableCommand);
        undoableCommand.registerObserver(listener);
    }

    public void addListener(UndoPreparedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UndoPreparedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void clearObservers() {
        listeners.clear();
    }

    @Override
    public void undo() {
        for (UndoableCommand undoableCommand : undoables) {
            undoableCommand.undo();
        }
        // Group listeners hear onUndoRun only after every member's undo call has returned.
        notifyRun();
    }

    @Override
    public void flush() {
        for (UndoableCommand undoableCommand : undoables) {
            undoableCommand.flush();
        }
        // onUndoCancelled reaches the group listeners only after every member has been flushed.
        notifyCancelled();
    }

    private void notifyPrepared() {
        for (UndoPreparedListener it : listeners) {
            it.onUndoPrepared();
        }
    }

    private void notifyCancelled() {
        for (UndoPreparedListener it : listeners) {
            it.onUndoCancelled();
        }
    }

    private void notifyRun() {
        for (UndoPreparedListener it : listeners) {
            it.onUndoRun(context);
        }
    }

    private class GroupUndoListener implements UndoPreparedListener {
        private static final long serialVersionUID = 5297254827592246249L;

        @Override
        public void onUndoPrepared() {
            if (preparedCount.incrementAndGet() == undoables.size()) {
                UndoableCommandGroup.this.notifyPrepared();
            }
        }

        @Override
        public void onUndoCancelled() {
            /* No need to handle this event*/
        }

        @Override
        public void onUndoRun(@NonNull Context context) {
            /* No need to handle this event*/
        }
    }
}
