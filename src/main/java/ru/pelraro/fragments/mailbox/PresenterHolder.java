package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

/**
 * A screen that keeps a presenter.
 */
public interface PresenterHolder {

    @NonNull
    Object getPresenter();
}
