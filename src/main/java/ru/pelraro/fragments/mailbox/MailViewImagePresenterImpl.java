/*
 * Connects an image controller to a mode callback that starts and ends an editing mode. The
 * presenter registers itself as the controller's listener on attach and routes back presses to the
 * controller first. Its stopped flag is exposed through getSavedState as a State and set by
 * restoreState, so a presenter stopped by pause stays stopped. onShown and onHidden restart or end
 * editing only after a back press has been seen.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

class MailViewImagePresenterImpl implements MailViewImageController.ImageControllerListener,
        PresenterStateSaver {

    private final MailViewImageController controller;

    private final ModeCallback view;

    /**
     * Set by pause and cleared by restart or restoreState; while set, attachView does not register
     * and handleBack reports every press as consumed.
     */
    private volatile boolean stopped;
    /**
     * Becomes true on the first back press and stays true; until then onShown and onHidden do
     * nothing.
     */
    private boolean shown;

    public MailViewImagePresenterImpl(MailViewImageController controller, ModeCallback view) {
        this.view = view;
        this.controller = controller;
    }

    @Override
    public void attachView() {
        if (!stopped) {
            controller.setListener(this);
        }
    }

    @Override
    public boolean handleBack() {
        shown = true;
        // The controller sees the press first; editing is started only when it declined and the
        // presenter is not stopped.
        boolean result = controller.onBackPressed();
        if (!result && !stopped) {
            view.onEditStarted();
        }
        return result || stopped;
    }

    @Override
    public void pause() {
        if (!stopped) {
            // The edit action and finish are sent before unregistering, and only on the first
            // pause, because stopped guards later calls.
            view.onEditAction();
            view.onEditFinished();
            controller.removeListener(this);
        }
        stopped = true;
    }

    @Override
    public void restart() {
        stopped = false;
        controller.removeListener(this);
    }

    /**
     * Holds only the stopped flag, written as one byte: 1 for true, 0 for false.
     */
    public static class State implements Parcelable {
        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };
        private final boolean stopped;

        private State(boolean stopped) {
            this.stopped = stopped;
        }

        protected State(Parcel in) {
            // Any nonzero byte reads back as true.
            stopped = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (stopped ? 1 : 0));
        }
    }

    public State createState() {
        return new State(stopped);
    }

    @Override
    public void restoreState(@NonNull Parcelable parcelable) {
        stopped = ((State) parcelable).stopped;
    }

    @Override
    public void onHidden() {
        if (shown) {
            // Hiding ends editing the same way pause does: action first, then finish.
            view.onEditAction();
            view.onEditFinished();
        }
    }

    @Override
    public void onShown() {
        if (shown) {
            view.onEditStarted();
        }
    }

    @Override
    public Parcelable getSavedState() {
        return createState();
    }
}
