package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Intent;
import android.support.annotation.Nullable;

/**
 * The file picker panel: it ends with the picked files (an intent) or with a callback that starts
 * the chosen attach source once the panel is gone.
 */
public interface FilePicker {

    void process(@Nullable Intent resultIntent, @Nullable FilePickerCallback resultCallback);

    /**
     * Starts an attach source after the picker was dismissed.
     */
    interface FilePickerCallback {
        void onAttach();
    }
}
