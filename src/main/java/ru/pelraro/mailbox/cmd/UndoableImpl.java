/*
 * Holds the undo data of one finished command and reverts it on request by running a database undo
 * command for the given class. setUndoHolder stores the data and signals readiness. undo then
 * notifies listeners and starts the database undo, while flush drops the data so a later undo does
 * nothing. Listener changes and notifications run under one reentrant lock.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.database.UndoDbCmd;
import ru.pelraro.mailbox.cmd.database.UndoParams;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "UndoableImpl")
public class UndoableImpl<T> implements UndoableCommand {

    public static final Log LOG = Log.getLog(UndoableImpl.class);

    private final List<UndoPreparedListener> listeners;
    /**
     * Passed unchanged to UndoDbCmd on undo.
     */
    private final Class<T> type;
    private final Lock lock;
    private final Context context;

    @Override
    public void registerObserver(UndoPreparedListener observer) {
        addListener(observer);
    }

    @Override
    public void unregisterObserver(UndoPreparedListener observer) {
        removeListener(observer);
    }

    private UndoParams undoHolder;

    public UndoableImpl(Context context, Class<T> type) {
        this.type = type;
        listeners = new ArrayList<>();
        lock = new ReentrantLock();
        this.context = context;
    }

    /**
     * Null is ignored and keeps any earlier holder. Readiness is announced only to listeners
     * already registered, because addListener does not replay it; a listener added afterwards
     * never gets onUndoPrepared.
     */
    public void setUndoHolder(UndoParams undoHolder) {
        if (undoHolder != null) {
            this.undoHolder = undoHolder;
            if (!listeners.isEmpty()) {
                notifyPrepared();
            }
        }
    }

    private void notifyPrepared() {
        try {
            lock.lock();
            int i = listeners.size() - 1;
            // Walking from the last index down means that a listener which removes itself from its
            // callback on the same thread, as the reentrant lock allows, does not shift the
            // entries still to be visited.
            while (i >= 0) {
                listeners.get(i).onUndoPrepared();
                --i;
            }
        } finally {
            lock.unlock();
        }
    }

    private void notifyCancelled() {
        try {
            lock.lock();
            for (int i = listeners.size() - 1; i >= 0; --i) {
                listeners.get(i).onUndoCancelled();
            }
        } finally {
            lock.unlock();
        }
    }

    private void notifyRun() {
        try {
            lock.lock();
            for (int i = listeners.size() - 1; i >= 0; --i) {
                listeners.get(i).onUndoRun(context);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void undo() {
        LOG.d("Undo executed");
        if (undoHolder != null) {
            notifyRun();
            // Listeners hear onUndoRun before the database command is submitted.
            new UndoDbCmd<>(context, type, undoHolder).execute(RequestArbiter.from(context));
        }
    }

    @Override
    public void flush() {
        LOG.d("Undo flushed");
        // Clearing the holder first makes any later undo a no-op.
        undoHolder = null;
        if (!listeners.isEmpty()) {
            notifyCancelled();
            // After the cancel notice every listener is removed, so a group registered here hears
            // nothing more from this command.
            clearObservers();
        }
    }

    public void addListener(UndoPreparedListener listener) {
        try {
            lock.lock();
            // Null listeners and ones already present are skipped, so each listener is called at
            // most once per event.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        } finally {
            lock.unlock();
        }
    }

    public void removeListener(UndoPreparedListener listener) {
        try {
            lock.lock();
            listeners.remove(listener);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clearObservers() {
        try {
            lock.lock();
            listeners.clear();
        } finally {
            lock.unlock();
        }
    }
}
