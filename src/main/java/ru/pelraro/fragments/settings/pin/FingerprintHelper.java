/*
 * Keeps one optional listener, button and cancellation signal, and runs at most one authentication
 * at a time. The signal acts as the guard: it is set when startListening begins a session and
 * cleared on success, on error or by stopListening, while a failed attempt leaves the session
 * running. A missing permission turns startListening into a permission request, so the host
 * activity must forward its permission result to onRequestPermissionsResult for listening to
 * begin.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.View;
import android.widget.Toast;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

/**
 * Listens to the fingerprint sensor for a PIN screen while it is shown and reports the outcome to
 * its {@link FingerprintCallback}. Without the fingerprint permission it asks for it first; the
 * fingerprint button shows only while the sensor can be used.
 */
public class FingerprintHelper {

    /**
     * While null, every outcome is dropped.
     */
    @Nullable
    private FingerprintCallback listener;
    /**
     * Non-null while an authentication started here is in progress.
     */
    @Nullable
    private CancellationSignal cancellationSignal;
    /**
     * Kept so its visibility can be worked out again once the permission is granted.
     */
    @Nullable
    private View button;

    public static boolean isAvailable(Context context) {
        return FingerprintUtils.isFingerprintAvailable(context);
    }

    public void setListener(@Nullable FingerprintCallback listener) {
        this.listener = listener;
    }

    public void bindButton(@Nullable View button) {
        this.button = button;
        if (button != null) {
            button.setVisibility(isAvailable(button.getContext()) ? View.VISIBLE : View.GONE);
        }
    }

    public void startListening(Activity activity) {
        // Without the permission, the request is made and nothing else happens; listening starts
        // later from onRequestPermissionsResult.
        if (!Permission.USE_FINGERPRINT.isGranted(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{Permission.USE_FINGERPRINT.getName()},
                    RequestCode.GET_FINGERPRINT_PERMISSION.id());
            return;
        }
        // Returns when there is no sensor or no enrolled finger, or when a session is already
        // running, so repeated calls start only one.
        if (!isAvailable(activity) || cancellationSignal != null) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        // No crypto object is passed, so success only means some finger enrolled on the device
        // matched.
        FingerprintManagerCompat.from(activity).authenticate(null, 0, cancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        cancellationSignal = null;
                        if (listener != null) {
                            listener.onFingerprintSuccess();
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // An unrecognised finger leaves the session and the signal as they are, so
                        // the user can simply try again.
                        if (listener != null) {
                            listener.onFingerprintFailed();
                        }
                    }

                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // The system has ended the session, so the guard is cleared to let a later
                        // startListening begin a new one.
                        cancellationSignal = null;
                        if (listener != null) {
                            listener.onFingerprintError();
                        }
                    }
                }, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Listens again after the sensor gave up.
     */
    public void retry(Activity activity) {
        // Cancelling first clears the guard; otherwise startListening would return at the non-null
        // signal check.
        stopListening();
        startListening(activity);
    }

    public void showError(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public void onRequestPermissionsResult(Activity activity, RequestCode requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first result is checked because only one permission is requested; an empty
        // array does nothing.
        if (requestCode == RequestCode.GET_FINGERPRINT_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            bindButton(button);
            startListening(activity);
        }
    }
}
