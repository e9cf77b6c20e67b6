/*
 * PIN change screen; the intent action decides which fragment it opens. "action_set_pin" opens
 * SetPinFragment. "action_validate_pin" opens the lockout error, with an error notification, while
 * the PIN is locked, and otherwise the factory's PIN fragment. A confirmed VALIDATE_PIN result
 * closes the screen.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.utils.NavigationBackListener;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.ui.CustomToolbar;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.ErrorNotifier;

public class PinChangeActivity extends PinBaseActivity {
    private SnackbarUpdater snackbarUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.fragments.settings.pin.PinChangeActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_change);
        CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new NavigationBackListener(this));
        // -100 marks a missing title extra, in which case the toolbar keeps its default title.
        int resId = getIntent().getIntExtra("pin_change_extra_key_title", -100);
        if(resId != -100) {
            toolbar.setTitle(getString(resId));
        }
        snackbarUpdater = new SnackbarUpdater((ViewGroup) findViewById(R.id.coordinator_layout),
                LayoutInflater.from(getContext()), getContext());
        // After recreation the fragment manager restores the existing fragment, so one is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            String intentAction = getIntent().getAction();
            if ("action_set_pin".equals(intentAction)) {
                addFragment(R.id.fragment_container, new SetPinFragment());
            } else if ("action_validate_pin".equals(intentAction)) {
                // The lock is looked up under this screen's own key, so its lockout is tracked
                // separately from PinValidateActivity's.
                if (ValidatePinOverflowErrorFragment.isPinLocked(this, getLockTimeKey())) {
                    ErrorNotifier.from(getContext()).notifyError();
                    addFragment(R.id.fragment_container, ValidatePinOverflowErrorFragment.newInstance());
                } else {
                    addFragment(R.id.fragment_container, PinFragmentFactory.createPinFragment(this));
                }
            }
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        snackbarUpdater.show(message);
        return true;
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.fragments.settings.pin.PinChangeActivity");
        super.onStart();
        // The orientation rule is re-applied on every start.
        applyOrientationSetting();
    }

    @Override
    public String getLockTimeKey() {
        return "pin_lock_time_change";
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // A successful PIN validation closes this screen; every other result goes to the base
        // handling.
        if (requestCode == RequestCode.VALIDATE_PIN && resultCode == Activity.RESULT_OK) {
            finish();
        } else {
            super.onRequestResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.fragments.settings.pin.PinChangeActivity");
        super.onResume();
    }
}
