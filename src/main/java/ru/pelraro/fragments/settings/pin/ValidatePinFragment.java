/*
 * Checks an entered PIN and counts wrong attempts across screens. Each wrong PIN asks the listener
 * to attach a fresh validate fragment carrying the incremented count, and the fourth wrong PIN
 * switches to the overflow error screen instead. The count travels through fragment arguments and
 * the saved state bundle.
 */
package ru.pelraro.fragments.settings.pin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.util.ErrorNotifier;

public class ValidatePinFragment extends BasePinFragment {

    private static final String EXTRA_ENTER_COUNT = "extra_enter_count";

    /**
     * Number of wrong PINs so far, read from the arguments in onCreate and from saved state in
     * onViewCreated.
     */
    private int enterCount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            enterCount = getArguments().getInt(EXTRA_ENTER_COUNT);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The header is put into error mode with the incorrect-PIN text, and the fingerprint
        // controller is switched on.
        showTitleError(R.string.error_incorrect_pin);
        getFingerprintController().setActive(true);
        if (savedInstanceState != null) {
            enterCount = savedInstanceState.getInt(EXTRA_ENTER_COUNT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_ENTER_COUNT, enterCount);
    }

    @Override
    public void onPinEntered(PinCode pin) {
        // Every complete PIN goes to the asynchronous check, whose result arrives in onPinChecked.
        checkPin(pin);
    }

    @Override
    protected void onPinChecked(CheckPinStatus checkPinStatus) {
        super.onPinChecked(checkPinStatus);
        // VALID finishes through onPinValid, and ERROR reports a failed check without counting it.
        // Any other status increments the count. Starting at 0, the first three wrong PINs produce
        // fragments with counts 1, 2 and 3, and the fourth makes it 4 and shows the overflow
        // screen.
        if (checkPinStatus.equals(CheckPinStatus.VALID)) {
            onPinValid();
        } else if (checkPinStatus.equals(CheckPinStatus.ERROR)) {
            onPinFailed();
        } else if (++enterCount == 4) {
            // too many wrong attempts: switch to the overflow screen
            ValidatePinOverflowErrorFragment.show(getContext(), getHeaderText());
            ErrorNotifier.from(getContext()).showError();
            setCallback(ValidatePinOverflowErrorFragment.newInstance());
        } else {
            ErrorNotifier.from(getContext()).showError();
            // The factory picks the fingerprint or plain variant for the replacement and passes
            // the count on.
            BasePinFragment fragment = PinFragmentFactory.createValidatePinFragment(getContext(), enterCount);
            setCallback(fragment);
        }
    }

    /**
     * Stores the count as an argument so it survives recreation.
     */
    protected static BasePinFragment createInstance(int enterCount) {
        BasePinFragment fragment = new ValidatePinFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_ENTER_COUNT, enterCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return "VALIDATE_PIN_ERROR_FRAGMENT";
    }
}
