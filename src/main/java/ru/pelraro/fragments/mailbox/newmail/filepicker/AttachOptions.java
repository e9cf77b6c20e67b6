package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Intent;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import ru.pelraro.filemanager.SelectedFileInfo;

/**
 * The ways the attach panel adds an attachment: from the gallery, the camera, the file browser,
 * another app, the cloud, or a money transfer; what the chosen source returns comes back through
 * {@link #onIntentResult}. The picker of recent pictures names the same ways by where they go
 * (camera, gallery, file manager, another app's photo picker) and ends with its selection, which
 * comes back like the gallery's ("EXT_FILE_SET", the paths).
 */
public interface AttachOptions {

    void attachFromGallery(Serializable extras);

    void attachFromCamera();

    void attachFromFile();

    void openExternal();

    void openMoneyTransfer(String account, String result);

    void attachFromCloud();

    void onIntentResult(@Nullable Intent intentData);

    default void openCamera() {
        attachFromCamera();
    }

    default void openGallery() {
        attachFromGallery(null);
    }

    default void openFileManager() {
        attachFromFile();
    }

    /**
     * The limits are those of the message; the other app's picker is not told them.
     */
    default void openPhotoPicker(long maxFileSize, int maxFileCount) {
        openExternal();
    }

    default void finishWithFiles(ArrayList<SelectedFileInfo> files) {
        HashSet<String> paths = new HashSet<>();
        for (SelectedFileInfo file : files) {
            paths.add(file.getFilePath());
        }
        Intent intent = new Intent();
        intent.putExtra("EXT_FILE_SET", paths);
        onIntentResult(intent);
    }

    default void finishWithResult(@Nullable Intent intent) {
        onIntentResult(intent);
    }

    /**
     * Ends the panel with nothing picked.
     */
    default void cancel() {
        onIntentResult(null);
    }
}
