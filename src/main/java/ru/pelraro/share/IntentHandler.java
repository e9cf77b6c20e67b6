package ru.pelraro.share;

import android.content.Intent;

/**
 * Takes what another app shares with the mail app (text, files, streams) into the new mail, when
 * the intent is of the kind it handles.
 */
public interface IntentHandler {

    /**
     * @return whether the intent was of this handler's kind and has been taken in
     */
    boolean handle(Intent intent);
}
