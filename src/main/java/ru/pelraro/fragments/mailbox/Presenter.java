package ru.pelraro.fragments.mailbox;

/**
 * A presenter with the view it shows things in and the host that runs its access events.
 */
public interface Presenter {

    ViewHost getViewHost();

    AccessibleFragment getFilePickerHost();

    /**
     * What a presenter shows things in.
     */
    interface ViewHost {
    }
}
