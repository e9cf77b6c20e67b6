package ru.pelraro.fragments.mailbox;

import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * A presenter of a mail view part that follows its view's life (attached, shown, hidden,
 * paused, restarted), may use the back press, and keeps its state across recreation.
 */
public interface PresenterStateSaver {

    void attachView();

    /**
     * @return true when the back press was used
     */
    boolean handleBack();

    void pause();

    void restart();

    void onShown();

    void onHidden();

    Parcelable getSavedState();

    void restoreState(@NonNull Parcelable state);
}
