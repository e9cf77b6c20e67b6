/*
 * A callback with a single execute() method, annotated as meant to run on the main thread.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.MainThread;

public interface MainThreadAction {
    @MainThread
    void execute();
}
