/*
 * Shows the account's avatar, header and phone number, and starts a phone check from a button. A
 * tap checks the network, disables the button and runs CheckPhoneEvent through the fragment's
 * access mechanism. The event asks the data manager to check the phone and shows progress, then
 * hides it on completion and hands the command status back. An OK status passes the token id, code
 * length and code wait to the mailbox holder; any other status goes to handleRequestError.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

/**
 * The first phone settings screen: the account and its phone, and the button that starts the
 * change by sending a code to the current phone.
 */
public class SettingsFragment extends PhoneSettingsFragment {

    /**
     * Disabled while a check is in flight, so a second tap cannot start another.
     */
    private View changeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.phone_settings_fragment, container, false);
        loadAvatar(rootView);
        bindAccountHeader(rootView);
        ((TextView) rootView.findViewById(R.id.phone)).setText(
                AccountPhoneSettingsActivity.getPhoneNumber(getActivity(), getAccountLogin()));
        changeButton = rootView.findViewById(R.id.change_phone_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPhoneCheck();
            }
        });
        return rootView;
    }

    private void requestPhoneCheck() {
        if (checkNetwork(R.string.no_internet_request_code)) {
            changeButton.setEnabled(false);
            executeAccessEvent(new CheckPhoneEvent(this));
        }
    }

    private void onCheckPhoneResult(CommandStatus<?> status) {
        // The event can complete after the fragment is detached; then the button and the holder
        // are left alone.
        if (isAdded()) {
            changeButton.setEnabled(true);
            if (status instanceof CommandStatus.OK) {
                // The OK payload is cast to DeleteAccountCommand.Result for its token id and code
                // timing.
                DeleteAccountCommand.Result result = (DeleteAccountCommand.Result) status.getData();
                getMailboxHolder().onPhoneCheckRequested(result.getTokenId(), result.getCodeLength(), result.getCodeWait());
            } else {
                handleRequestError(status);
            }
        }
    }

    /**
     * Static, so it holds no hidden reference to the fragment; it gets the fragment through
     * getFragmentOrThrow.
     */
    private static class CheckPhoneEvent extends FragmentAccessEvent<SettingsFragment> {
        private static final long serialVersionUID = -2875516371004512871L;

        protected CheckPhoneEvent(SettingsFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            SettingsFragment fragment = getFragmentOrThrow();
            getDataManagerOrThrow().checkPhone(holder, fragment.getAccountLogin(), this);
            // Progress is shown only after checkPhone was called without throwing.
            fragment.showProgress();
        }

        @Override
        public void onComplete(@NonNull SettingsFragment fragment, Command command) {
            fragment.hideProgress();
            fragment.onCheckPhoneResult((CommandStatus<?>) command.getResult());
        }
    }
}
