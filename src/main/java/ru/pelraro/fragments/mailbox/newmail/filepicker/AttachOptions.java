package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Intent;
import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * The ways the attach panel adds an attachment: from the gallery, the camera, the file browser,
 * another app, the cloud, or a money transfer; what the chosen source returns comes back through
 * {@link #onIntentResult}.
 */
public interface AttachOptions {

    void attachFromGallery(Serializable extras);

    void attachFromCamera();

    void attachFromFile();

    void openExternal();

    void openMoneyTransfer(String account, String result);

    void attachFromCloud();

    void onIntentResult(@Nullable Intent intentData);
}
