package ru.pelraro.fragments.settings.pin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.my.mail.R;

/**
 * The first PIN entry of a PIN check: a right PIN passes the check, a wrong one hands over to
 * {@link ValidatePinFragment}, which counts the further attempts.
 */
public class CreatePinFragment extends BasePinFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.pin_required);
    }

    @Override
    public void onPinEntered(PinCode pin) {
        checkPin(pin);
    }

    @Override
    protected void onPinChecked(CheckPinStatus checkPinStatus) {
        super.onPinChecked(checkPinStatus);
        if (checkPinStatus == CheckPinStatus.VALID) {
            onPinValid();
        } else if (checkPinStatus == CheckPinStatus.ERROR) {
            onPinFailed();
        } else {
            setCallback(PinFragmentFactory.createValidatePinFragment(getContext(), 1));
        }
    }

    @Override
    public String getFragmentTag() {
        return "CREATE_PIN_FRAGMENT";
    }
}
