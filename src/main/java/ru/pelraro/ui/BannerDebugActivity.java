/*
 * Shows the EXTRA_INFO string in a selectable text view inside a scroll view, all built in code
 * with no layout resource.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.pelraro.MailApplication;

/**
 * Shows what a banner binder tells about its ad (extra "extra_info"), in debug builds only.
 */
public class BannerDebugActivity extends Activity {

    public static final String EXTRA_INFO = "extra_info";

    /**
     * Exposes the app-wide debug flag without needing a context.
     */
    public static boolean isDebugEnabled() {
        return MailApplication.DEBUG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setTextIsSelectable(true);
        // A missing extra gives null, which the TextView shows as empty text.
        text.setText(getIntent().getStringExtra(EXTRA_INFO));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
