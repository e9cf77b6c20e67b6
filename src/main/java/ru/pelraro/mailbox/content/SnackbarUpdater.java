package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.LinkedList;

import ru.pelraro.fragments.mailbox.SnackbarMessage;

/**
 * Keeps at most one transient snackbar on screen, one permanent one that is either shown or
 * paused, and a FIFO queue of waiting transients. Identity (==) picks out the current params; the
 * queue is searched with equals.
 */
public class SnackbarUpdater extends BaseSnackBarUpdater {
    private LinkedList<SnackbarMessage> mQueue = new LinkedList<>();
    private SnackbarMessage mPermanentParams;
    /**
     * Non-null exactly while a transient snackbar is the one on screen; while it is set, any
     * mPermanentParams is waiting to come back.
     */
    private SnackbarMessage mActualTransientParam;
    /**
     * Set only while a permanent snackbar is hidden to make room for a transient, so onHide keeps
     * it for reshowing instead of dropping it.
     */
    private boolean mPaused;

    /**
     * If there already is snackbar on screen, will handle new snackbar in 4 possible ways:
     *
     * 1. If there is shown transient snackbar and new is transient too - will wait until
     * previous one is hidden.
     * 2. If there is transient snackbar shown and new one should be permanent -  will wait until
     * previous one is hidden.
     * 3. If there is permanent snackbar shown and new one is transient - will hide permanent
     * snackbar and show transient one.
     * 4. If there is permanent snackbar shown and new one is permanent - will give up.
     *
     * @param params - snackbar parameters
     */
    @Override
    public void show(SnackbarMessage params) {
        if (isSnackBarOnScreen()) {
            selectStrategy(params).handle(this, params);
        } else {
            showWithRecord(params);
        }
    }

    /**
     * Hides snackbar with such params or drops it if it is not shown yet
     *
     * @param params - target to hide
     */
    public void hide(@NonNull SnackbarMessage params) {
        // Matched by reference, so an equal but different instance falls through to the queue
        // removal.
        if (params == mActualTransientParam) {
            hideSnackBar();
        } else if (params == mPermanentParams) {
            // A permanent may be recorded while a transient is on screen; it is then dropped
            // without hiding the transient.
            if (isCurrentlyShownPermanent()) {
                hideSnackBar();
            } else {
                //this permanent should not be shown any longer
                mPermanentParams = null;
                mPaused = false;
            }
        } else {
            //must be in a queue
            mQueue.remove(params);
        }
    }

    private boolean isCurrentlyShownPermanent() {
        return mActualTransientParam == null && mPermanentParams != null;
    }

    private boolean isCurrentlyShownTransient() {
        return mActualTransientParam != null;
    }

    /**
     * Swaps oldParams for newParams in place. When oldParams is on screen, the new one is shown at
     * once without hiding, so no onHide runs and the queue is not advanced.
     */
    public void update(SnackbarMessage oldParams, SnackbarMessage newParams) {
        if (mActualTransientParam == oldParams) {
            // The old transient's timer must not fire a hide for the replacement.
            stopTimer();
            mActualTransientParam = null;
            showWithRecord(newParams);
        } else if (mPermanentParams == oldParams) {
            mPermanentParams = null;
            showWithRecord(newParams);
        } else {
            // An unknown oldParams simply makes this a plain show of newParams.
            mQueue.remove(oldParams);
            show(newParams);
        }
    }

    /**
     * The flag has to be set before hiding, because onHide reads it to decide whether to keep
     * mPermanentParams.
     */
    private void pausePermanent() {
        mPaused = true;
        hideSnackBar();
    }

    /**
     * Transient over transient is queued; transient over permanent pauses the permanent; permanent
     * over transient waits; permanent over permanent is rejected.
     */
    private Strategy selectStrategy(SnackbarMessage params) {
        boolean newIsTransient = !params.isPersistent();
        boolean previousIsTransient = isCurrentlyShownTransient();
        return newIsTransient && previousIsTransient ? Strategy.ADD_TO_QUEUE :
                newIsTransient ? Strategy.PAUSE_PERMANENT_START_TRANSIENT :
                        previousIsTransient ? Strategy.WAIT_END_OF_TRANSIENTS :
                                Strategy.REJECT_STRATEGY;
    }

    public SnackbarUpdater(ViewGroup view, LayoutInflater inflater, Context context) {
        super(view, inflater, context);
    }

    private void showWithRecord(SnackbarMessage params) {
        setParams(params);
        super.show(params);
    }

    /**
     * Records params as the current transient or as the permanent one to show or restore.
     */
    private void setParams(SnackbarMessage params) {
        if (!params.isPersistent()) {
            mActualTransientParam = params;
        } else {
            mPermanentParams = params;
        }
    }

    /**
     * Runs after every hide. The current state is cleared first, then the queue head is shown; the
     * permanent returns only when the queue is empty.
     */
    @Override
    public void onHide() {
        super.onHide();
        if (mActualTransientParam != null) {
            mActualTransientParam = null;
        } else {
            // A paused permanent survives so it can be shown again below.
            if (!mPaused) {
                mPermanentParams = null;
            }
        }
        SnackbarMessage next = mQueue.poll();
        if (next != null) {
            showWithRecord(next);
        } else if (mPermanentParams != null) {
            // The pause ends as the permanent is put back.
            mPaused = false;
            showWithRecord(mPermanentParams);
        }
    }

    private void queue(SnackbarMessage params) {
        // Ignores duplicates by equals, both of waiting items and of the transient now on screen.
        if (!mQueue.contains(params) && (mActualTransientParam == null || !mActualTransientParam.equals(params))) {
            mQueue.add(params);
        }
    }

    private enum Strategy {
        ADD_TO_QUEUE {
            @Override
            public void handle(SnackbarUpdater updater, SnackbarMessage params) {
                updater.queue(params);
            }
        },
        PAUSE_PERMANENT_START_TRANSIENT {
            @Override
            public void handle(SnackbarUpdater updater, SnackbarMessage params) {
                // Queued before pausing, so the onHide triggered by the pause polls this transient
                // first.
                updater.queue(params);
                updater.pausePermanent();
            }
        },
        WAIT_END_OF_TRANSIENTS {
            @Override
            public void handle(SnackbarUpdater updater, SnackbarMessage params) {
                // Only the first permanent that arrives during transients is kept; later ones are
                // dropped.
                if (updater.mPermanentParams == null) {
                    updater.mPermanentParams = params;
                }
            }
        },

        /**
         * A second permanent is ignored while one is already on screen.
         */
        REJECT_STRATEGY {
            @Override
            public void handle(SnackbarUpdater updater, SnackbarMessage params) {

            }
        };

        public abstract void handle(SnackbarUpdater updater, SnackbarMessage params);
    }
}
