/*
 * Shared base for the PIN screens. It locks them to portrait unless a resource flag enables
 * rotation. It hosts PIN fragments in R.id.fragment_container, either replacing the current one
 * with a fade through showFragment or adding the first one through addFragment. It also runs the
 * forgot-PIN confirmation, whose OK result finishes the activity with a dedicated result code.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentTransaction;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.ConfirmationDialog;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;

public abstract class PinBaseActivity extends BaseMailActivity
        implements ResultReceiverDialog.DialogResultReceiver, SnackbarHost, LoadingHost, PinActionsHost, ContentHost, FingerprintController {

    /**
     * Set only through FingerprintController.setActive.
     */
    private boolean fingerprintActive;

    @Override
    public void applyOrientationSetting() {
        // The rotation flag is a boolean resource, so it can differ per device configuration.
        if (!isRotationEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.applyOrientationSetting();
        }
    }

    private boolean isRotationEnabled() {
        return getResources().getBoolean(R.bool.enable_pin_settings_rotation);
    }

    @Override
    public void setLoading(boolean loading) {
        //Nothing to do
    }

    @Override
    public void setActive(boolean active) {
        fingerprintActive = active;
    }

    @Override
    public void showFragment(BasePinFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replace swaps out whatever PIN fragment is currently shown, keyed by the fragment's own
        // tag.
        transaction.replace(R.id.fragment_container, fragment, fragment.getFragmentTag());
        transaction.commit();
    }

    /**
     * Used for the first fragment on a fresh start; it adds with no transition.
     */
    protected void addFragment(int resId, BasePinFragment instance) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(resId, instance, instance.getFragmentTag());
        transaction.commit();
    }

    @Override
    public void showForgotPinDialog() {
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(R.string.forgot_pin_dialog_title, R.string.forgot_pin_dialog_message,
                R.string.logout, R.string.cancel);
        // EXIT_ALL lets onDialogResult recognise the confirmation when it returns.
        dialog.setRequestCode(RequestCode.EXIT_ALL);
        // Allowing state loss lets the dialog be added even after the activity has saved its
        // state, at the cost of the dialog not being restored.
        getSupportFragmentManager().beginTransaction().add(dialog, "exit_all_dialog_tag").commitAllowingStateLoss();
    }

    @Override
    public void onDialogResult(RequestCode requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCode.EXIT_ALL && resultCode == Activity.RESULT_OK) {
            finishWithExitResult();
        }
    }

    private void finishWithExitResult() {
        // The caller receives 7629 as the result code rather than RESULT_OK or RESULT_CANCELED.
        setResult(7629);
        finish();
    }

}
