package ru.pelraro.auth;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.my.mail.R;

/**
 * An activity of the sign-in screens with the toolbar of its layout as action bar. The toolbar's
 * back arrow and the back key go first to the screen's {@link BackPressedCallback}, if it has one.
 */
public abstract class BaseToolbarActivity extends AppCompatActivity {

    /**
     * A screen part (a fragment) that handles back itself.
     */
    public interface BackPressedCallback {

        /** True when back was handled here and goes no further. */
        boolean onBackPressed();
    }

    /**
     * Uses the layout's toolbar ({@code R.id.toolbar}), when it has one, as the action bar with a
     * back arrow.
     */
    protected void initActionBar() {
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar instanceof Toolbar) {
            setSupportActionBar((Toolbar) toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onToolbarBackClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onToolbarBackClicked() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        BackPressedCallback callback = findBackPressedCallback();
        if (callback == null || !callback.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /** The part of the screen that handles back first; none by default. */
    protected BackPressedCallback findBackPressedCallback() {
        return null;
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
