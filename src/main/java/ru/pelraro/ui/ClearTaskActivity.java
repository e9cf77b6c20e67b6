package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started in a new, cleared task to close every screen of the app: it finishes at once, leaving
 * the task empty.
 */
public class ClearTaskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
