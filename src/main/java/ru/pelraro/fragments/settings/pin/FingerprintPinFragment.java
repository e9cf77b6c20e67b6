/*
 * Adds fingerprint unlock to CreatePinFragment by driving a FingerprintHelper through the fragment
 * lifecycle. The helper is bound to the fingerprint button once the view exists, and it has this
 * fragment as its callback from attach until detach. It listens only between onResume and onPause.
 * A recognised finger takes the same path as a valid PIN through onPinValid. A rejected finger
 * shows an error and is tracked as a failed entry, while a sensor error shows an error and makes
 * the helper retry.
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

public class FingerprintPinFragment extends CreatePinFragment implements FingerprintCallback {

    /**
     * One helper per fragment instance, created together with the fragment.
     */
    private FingerprintHelper fingerprintHelper = new FingerprintHelper();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded to the helper after the raw code is converted to
        // RequestCode.
        fingerprintHelper.onRequestPermissionsResult(getActivity(), RequestCode.from(requestCode),
                permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View fingerButton = view.findViewById(R.id.fingerprint_button);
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
        // Listening is tied to the resumed state, and onPause stops it.
        fingerprintHelper.startListening(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintHelper.stopListening();
    }

    @Override
    public void onFingerprintSuccess() {
        // A recognised fingerprint skips the PIN check entirely.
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
        // The error path retries instead of reporting a failed attempt.
        ErrorNotifier.from(getContext()).showError();
        fingerprintHelper.retry(getActivity());
    }
}
