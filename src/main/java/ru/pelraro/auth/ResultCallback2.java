package ru.pelraro.auth;

import android.os.Bundle;

/**
 * Takes the result of a sign-in task ({@link ObservableAsyncTask}): a bundle saying how the
 * check or sign-in ended.
 */
public interface ResultCallback2 {

    void onResult(Bundle result);
}
