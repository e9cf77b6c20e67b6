/*
 * Runs background work as an AsyncTask that yields a Bundle, while letting progress observers
 * subscribe. notifyObservers passes a progress value to each non-null observer. On completion the
 * result goes to the owner callback, which is held only weakly. release drops that reference and
 * cancels the task, so no result is delivered afterward.
 */
package ru.pelraro.auth;

import android.os.AsyncTask;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;

/**
 * Based on {@link android.os.AsyncTask}, tries to combine it
 * with {@link ObservableCommand} semantic.
 */

public abstract class ObservableAsyncTask<Params, Progress>
        extends AsyncTask<Params, Progress, Bundle> implements ObservableCommand<Progress> {

    private final WeakReference<ResultCallback2> ownerRef;
    /**
     * Copy-on-write lets observers be added or removed while notifyObservers is iterating, at the
     * cost of copying the list on every change.
     */
    private final CopyOnWriteArrayList<ProgressObserver<Progress>> observers
            = new CopyOnWriteArrayList<ProgressObserver<Progress>>();

    public ObservableAsyncTask(ResultCallback2 owner) {
        ownerRef = new WeakReference<ResultCallback2>(owner);
    }

    @Override
    public void addObserver(ProgressObserver<Progress> observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(ProgressObserver<Progress> observer) {
        observers.remove(observer);
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect which observers are
     * notified.
     */
    public CopyOnWriteArrayList<ProgressObserver<Progress>> getObserverList() {
        return observers;
    }

    @Override
    public List<ProgressObserver<Progress>> getObservers() {
        return getObserverList();
    }

    @Override
    public void notifyObservers(Progress values) {
        for (ProgressObserver<Progress> observer : observers) {
            if (observer != null) {
                observer.updateProgress(values);
            }
        }
    }

    @Override
    protected void onPostExecute(Bundle result) {
        deliverResult(result);
    }

    protected void deliverResult(Bundle result) {
        super.onPostExecute(result);
        // A cancelled task gets no callback, and neither does an owner that was garbage-collected
        // or released.
        if (!isCancelled()) {
            ResultCallback2 callback = ownerRef.get();
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }

    public void release() {
        ownerRef.clear();
        cancel(true);
    }
}
