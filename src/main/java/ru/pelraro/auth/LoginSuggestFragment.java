package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.auth.api.credentials.Credential;
import com.my.mail.R;

import java.util.List;

/**
 * Offers the user's other accounts on the device as logins to add, below the login screen:
 * picking one opens its sign-in ({@link AuthHost#switchToAccount}); "another account" opens the
 * platform's account chooser. What is offered follows the settings
 * ({@link LoginSuggestSettings}), and the {@link LoginSuggestPresenter} fills the list.
 */
public abstract class LoginSuggestFragment extends Fragment {

    private static final int REQUEST_CHOOSE_ACCOUNT = 4321;

    /** What the suggestions may offer. */
    public interface LoginSuggestSettings {

        /** Whether accounts on the device are offered. */
        boolean isAccountManagerEnabled();

        /** The mail domains offered; every domain when empty. */
        List<String> getDomains();

        /** The types of the device's accounts that are offered. */
        List<String> getAccountTypes();

        /** Whether the login saved in Smart Lock is offered (the configuration's "smartlock"). */
        boolean isSmartLockEnabled();
    }

    public interface SettingsProvider {

        LoginSuggestSettings createSettings();
    }

    /** The login screen the suggestions belong to. */
    public interface AuthHost {

        /** Opens the sign-in of the login. */
        void switchToAccount(String login);

        /** The name of the screen in the analytics events. */
        String getServiceChooserTag();

        /** The type the app's own accounts are added under (they are not offered). */
        String getAccountType();
    }

    private LoginSuggestSettings mSettings;
    private LinearLayout mList;

    /** The settings that apply now. */
    public abstract LoginSuggestSettings createSettings();

    /** Whether the activity result belongs to the account chooser the suggestions opened. */
    public static boolean isCredentialRequestCode(int requestCode) {
        return requestCode == REQUEST_CHOOSE_ACCOUNT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_suggest_fragment, container, false);
        mList = (LinearLayout) view.findViewById(R.id.login_suggest_list);
        view.findViewById(R.id.login_suggest_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAccount();
            }
        });
        return view;
    }

    public LoginSuggestSettings getSettings() {
        return mSettings;
    }

    /** New settings: the suggestions are made again for them. */
    public void applySettings(LoginSuggestSettings settings) {
        mSettings = settings;
        if (isAdded()) {
            new LoginSuggestPresenter(this, settings).start();
        }
    }

    void showSuggestions(List<String> logins) {
        mList.removeAllViews();
        for (final String login : logins) {
            Button item = new Button(getContext());
            item.setText(login);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAuthHost().switchToAccount(login);
                }
            });
            mList.addView(item);
        }
    }

    /** The login saved in Smart Lock: picked, it signs in with its saved password. */
    void showSavedCredential(final Credential credential) {
        Button item = new Button(getContext());
        item.setText(credential.getId());
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle signIn = new Bundle();
                signIn.putString("authAccount", credential.getId());
                signIn.putString("password", credential.getPassword());
                signIn.putString("mailru_accountType", Authenticator.Type.DEFAULT.toString());
                ((AuthController) getActivity()).onMessageHandle(new Message(Message.Id.AUTHENTICATE, signIn));
            }
        });
        mList.addView(item);
    }

    AuthHost getAuthHost() {
        return (AuthHost) getActivity();
    }

    private void chooseAccount() {
        List<String> types = mSettings == null ? null : mSettings.getAccountTypes();
        Intent chooser = AccountManager.newChooseAccountIntent(null, null,
                types == null ? null : types.toArray(new String[0]), null, null, null, null);
        startActivityForResult(chooser, REQUEST_CHOOSE_ACCOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHOOSE_ACCOUNT && resultCode == Activity.RESULT_OK && data != null) {
            getAuthHost().switchToAccount(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
