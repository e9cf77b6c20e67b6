/*
 * Welcome screen that shows the account key from WelcomeActivity and finishes with a result chosen
 * by the user. Done returns RESULT_OK and the add-account button returns code 2. A RESULT_OK or
 * RESULT_CANCELED result for ADD_ACCOUNT_FROM_CHOOSER also finishes the activity with RESULT_OK.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.WelcomeActivity;

public class WelcomeFragment extends BaseMailboxFragment {
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.welcome_fragment, container, false);
        TextView textView = (TextView) view.findViewById(R.id.welcome_account);
        view.findViewById(R.id.welcome_done).setOnClickListener(new DoneClickListener());
        view.findViewById(R.id.welcome_add_account).setOnClickListener(new AddAccountClickListener());
        // The host must be a WelcomeActivity, or this cast throws ClassCastException.
        WelcomeActivity activity = (WelcomeActivity) getActivity();
        textView.setText(activity.getAccountKey());
        return view;
    }

    private void finishActivity() {
        getActivity().finish();
    }

    private class DoneClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            getActivity().setResult(Activity.RESULT_OK);
            finishActivity();
        }
    }

    private class AddAccountClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Result code 2 asks the caller to add another account
            getActivity().setResult(2);
            finishActivity();
        }
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        // For example, ADD_ACCOUNT_FROM_CHOOSER with RESULT_CANCELED still finishes with
        // RESULT_OK. Any other request code, or any other result code, returns without doing
        // anything.
        if ((resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED)||requestCode != RequestCode.ADD_ACCOUNT_FROM_CHOOSER) {
            return;
        }
        getActivity().setResult(Activity.RESULT_OK);
        finishActivity();
    }
}
