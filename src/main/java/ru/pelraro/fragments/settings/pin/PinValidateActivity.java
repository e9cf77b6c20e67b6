/*
 * Full-screen PIN entry screen. On API 21 and above it lays out under a dark status bar, draws a
 * picture background and offers a forgot-PIN button that opens the base class's confirmation
 * dialog. On a fresh start it shows the lockout error fragment while the PIN is locked, and
 * otherwise the factory's PIN fragment. It overrides the base access check with an empty method.
 */
package ru.pelraro.fragments.settings.pin;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.ui.PictureBackgroundLoader;

public class PinValidateActivity extends PinBaseActivity {
    private View forgotPinButton;
    private SnackbarUpdater snackbarUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.fragments.settings.pin.PinValidateActivity");
        super.onCreate(savedInstanceState);
        // Window flags and the status bar colour are set before the content view is inflated.
        setupStatusBar();
        setContentView(R.layout.pin_validate);
        forgotPinButton = findViewById(R.id.forgot_pin_button);
        PictureBackgroundLoader.create(this, (ImageView) findViewById(R.id.picture_background), R.color.main_background_color).load();
        setupForgotPinButton();
        snackbarUpdater = new SnackbarUpdater((ViewGroup) findViewById(R.id.coordinator_layout),
                LayoutInflater.from(getContext()), getContext());
        if (savedInstanceState == null) {
            if (ValidatePinOverflowErrorFragment.isPinLocked(this, getLockTimeKey())) {
                addFragment(R.id.fragment_container, ValidatePinOverflowErrorFragment.newInstance());
            } else {
                addFragment(R.id.fragment_container, PinFragmentFactory.createPinFragment(this));
            }
        }
    }

    @SuppressLint("NewApi")
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusbar_dark));
        }
    }

    @Override
    public void setLoading(boolean loading) {
        // The forgot button is visible only while loading is true. INVISIBLE keeps its space, so
        // the layout does not shift.
        forgotPinButton.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void checkPinAccess() {
        // Intentionally empty.
    }

    private void setupForgotPinButton() {
        findViewById(R.id.forgot_pin_button).setOnClickListener(new ForgotPinClickListener());
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.fragments.settings.pin.PinValidateActivity");
        super.onStart();
        applyOrientationSetting();
    }

    @Override
    public String getLockTimeKey() {
        // Separate lock key from PinChangeActivity, so each screen has its own lockout state.
        return "pin_lock_time_validate";
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        snackbarUpdater.show(message);
        return true;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.fragments.settings.pin.PinValidateActivity");
        super.onResume();
    }

    /**
     * Routes the forgot-PIN button to the confirmation dialog in PinBaseActivity.
     */
    private class ForgotPinClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            PinValidateActivity.this.showForgotPinDialog();
        }
    }
}
