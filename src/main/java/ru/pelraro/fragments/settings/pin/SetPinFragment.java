/*
 * firstPin holds the first entry and decides both the title and what the next entry means; it is
 * carried across re-creation in the instance state. A matching second entry goes to a serializable
 * access event, whose onComplete receives the fragment and calls onPinSaved to hide the progress
 * and finish the activity.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

/**
 * Sets a new PIN: the PIN is typed twice, and when both agree it is saved and the screen closes
 * with RESULT_OK. When they differ the user starts over.
 */
public class SetPinFragment extends BasePinFragment {

    private static final String EXTRA_FIRST_PIN = "extra_first_pin";

    @Nullable
    private String firstPin;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restored before the title is chosen, so the title matches the stage; with no saved state
        // the flow starts at the first entry.
        if (savedInstanceState != null) {
            firstPin = savedInstanceState.getString(EXTRA_FIRST_PIN);
        }
        setTitle(firstPin == null ? R.string.set_pin : R.string.pin_repeat);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null firstPin is stored as well and reads back as null, which keeps the first-entry
        // stage.
        outState.putString(EXTRA_FIRST_PIN, firstPin);
    }

    @Override
    public void onPinEntered(PinCode pin) {
        if (firstPin == null) {
            firstPin = pin.getCode();
            // Hides the mismatch error left by an earlier failed round.
            setErrorVisibility(View.INVISIBLE);
            setTitle(R.string.pin_repeat);
        } else if (firstPin.equals(pin.getCode())) {
            setProgressVisible(true);
            // The progress stays visible until onPinSaved hides it.
            executeAccessEvent(new SavePinEvent(this, pin));
        } else {
            // Dropping the first entry makes the next PIN a new first entry.
            firstPin = null;
            setTitle(R.string.set_pin);
            setErrorText(R.string.pin_mismatch);
        }
    }

    void onPinSaved() {
        setProgressVisible(false);
        // The result is set before finish, so the caller receives RESULT_OK.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public String getFragmentTag() {
        return "SET_PIN_FRAGMENT";
    }

    private static class SavePinEvent extends FragmentAccessEvent<SetPinFragment> {
        private static final long serialVersionUID = -2714930112645308553L;
        private final PinCode pin;

        SavePinEvent(SetPinFragment fragment, PinCode pin) {
            super(fragment);
            this.pin = pin;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The event passes itself as the callback, so completion comes back through onComplete
            // below.
            getDataManagerOrThrow().savePin(pin, this);
        }

        @Override
        public void onComplete(@NonNull SetPinFragment fragment, Command command) {
            fragment.onPinSaved();
        }
    }
}
