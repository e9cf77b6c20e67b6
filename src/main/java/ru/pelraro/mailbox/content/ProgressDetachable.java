/*
 * Passes progress values from any thread to an attached target on the main thread. updateProgress
 * posts a PROGRESS message to this main-looper Handler, and handleMessage calls onProgressUpdate
 * only while a target is attached. onAttach and onDetach swap the target, which is transient and
 * so left out of serialization.
 */
package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.ProgressObserver;

abstract public class ProgressDetachable<V, T> extends Handler implements Serializable, ProgressObserver<T>, Detachable<V> {

    private static final long serialVersionUID = -6980638825227485495L;

    private static final int PROGRESS = 1;

    private transient V mProgressTarget;

    public ProgressDetachable(V target) {
        super(Looper.getMainLooper());
        mProgressTarget = target;
    }

    @Override
    public void handleMessage(final Message msg) {
        // Updates that arrive while detached are dropped, not kept for the next attach.
        if (msg.what == PROGRESS && mProgressTarget != null) {
            onProgressUpdate((T) msg.obj);
        }
    }

    @Override
    public void updateProgress(final T state) {
        // only the latest pending progress value is delivered
        if (hasMessages(PROGRESS)) {
            removeMessages(PROGRESS);
        }
        sendMessage(obtainMessage(PROGRESS, state));
    }

    @Override
    public void onDetach() {
        mProgressTarget = null;
    }

    @Override
    public void onAttach(V target) {
        mProgressTarget = target;
    }

    protected V getProgressTarget() {
        return mProgressTarget;
    }

    @Override
    public boolean isEmpty() {
        return getProgressTarget() == null;
    }

    abstract protected void onProgressUpdate(T state);
}
