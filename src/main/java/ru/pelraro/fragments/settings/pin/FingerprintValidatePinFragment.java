/*
 * Applies the same fingerprint wiring as FingerprintPinFragment on top of ValidatePinFragment, so
 * the screen that checks a PIN also accepts a fingerprint. The helper has this fragment as its
 * callback while attached and listens from onResume to onPause. Success calls onPinValid, which
 * locks the validation service and finishes the activity with RESULT_OK. A rejected fingerprint
 * shows an error through the helper and tracks a failed "PinEnter_Action", but it leaves the
 * wrong-PIN counter kept by ValidatePinFragment unchanged.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.ErrorNotifier;

public class FingerprintValidatePinFragment extends ValidatePinFragment implements FingerprintCallback {

    private FingerprintHelper fingerprintHelper = new FingerprintHelper();

    /**
     * Builds the fingerprint variant carrying the running attempt count. The key equals
     * ValidatePinFragment's EXTRA_ENTER_COUNT, so its onCreate reads the count back, e.g. 2 after
     * two wrong PINs.
     */
    public static BasePinFragment createFingerprintInstance(int enterCount) {
        BasePinFragment fragment = new FingerprintValidatePinFragment();
        Bundle args = new Bundle();
        args.putInt("extra_enter_count", enterCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The raw request code is mapped to RequestCode before the permission result is forwarded
        // to the helper.
        fingerprintHelper.onRequestPermissionsResult(getActivity(), RequestCode.from(requestCode),
                permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View fingerButton = view.findViewById(R.id.fingerprint_button);
        // Bound after the base class has handled the new view, using the button found in the
        // inflated layout.
        fingerprintHelper.bindButton(fingerButton);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        fingerprintHelper.setListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after detach so the helper no longer calls back into this fragment.
        fingerprintHelper.setListener((FingerprintCallback) null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sensor listening is limited to the resumed state.
        fingerprintHelper.startListening(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintHelper.stopListening();
    }

    @Override
    public void onFingerprintSuccess() {
        // A recognised fingerprint is treated exactly like a correct PIN.
        onPinValid();
    }

    @Override
    @Analytics
    public void onFingerprintFailed() {
        ErrorNotifier.from(getContext()).showError();
        fingerprintHelper.showError(getActivity(), getResources().getString(R.string.pin_fingerptint_auth_fail));
        ContextWrapper context = (isAdded()) ? getActivity() : new AnalyticsExempt();
        Map<String, String> trackingParams = new LinkedHashMap<>();
        trackingParams.put("Result", String.valueOf("Failed"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).track("PinEnter_Action", trackingParams);
        }
    }

    @Override
    public void onFingerprintError() {
        ErrorNotifier.from(getContext()).showError();
        // A sensor error shows the generic error and restarts listening rather than counting a
        // failed attempt.
        fingerprintHelper.retry(getActivity());
    }
}
