package ru.pelraro.ui;

import android.content.Intent;

/**
 * Receives activity and dialog results with the app's request codes.
 */
public interface ActivityResultListener {

    void onActivityResult(RequestCode requestCode, int resultCode, Intent data);
}
