package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.os.Bundle;

import com.my.mail.R;

/**
 * The notices of the outside libraries the app is built with, opened from the About screen.
 */
public class AcknowledgementsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.acknowlegements);
        setContentView(R.layout.acknowledgements_activity);
    }
}
