package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

/**
 * The sign-in form of a mail account: login and password. Signing in is asked of the host (an
 * {@link Message.Id#AUTHENTICATE} message) once the login is a valid address not yet added to
 * the app and a password is entered; otherwise the form says what is wrong.
 */
public abstract class LoginScreenFragment extends BaseAuthFragment {

    private EditText mLoginView;
    private EditText mPasswordView;
    private TextView mErrorView;

    /** The account type the accounts of this app are added under. */
    protected abstract String getAppPackage();

    public static boolean hasAccount(Context context, String accountName, String accountType) {
        for (Account account : AccountManager.get(context).getAccountsByType(accountType)) {
            if (account.name.equalsIgnoreCase(accountName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidEmail(String login) {
        return Authenticator.EmailValidator.isValid(login);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_screen_fragment, container, false);
        mLoginView = (EditText) view.findViewById(R.id.login_screen_login);
        mPasswordView = (EditText) view.findViewById(R.id.password);
        mErrorView = (TextView) view.findViewById(R.id.error_login);
        if (savedInstanceState == null && getArguments() != null) {
            mLoginView.setText(getArguments().getString("add_account_login"));
        }
        view.findViewById(R.id.login_screen_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });
        return view;
    }

    protected void startLogin() {
        String login = mLoginView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        if (!isValidEmail(login)) {
            showFormError(getString(R.string.invalid_email, login));
        } else if (hasAccount(getContext(), login, getAppPackage()) && !"value_unauthorized".equals(AccountManager.get(getContext())
                .getUserData(new Account(login, getAppPackage()), "key_unauthorized"))) {
            showFormError(getString(R.string.login_screen_account_exists, login));
        } else if (TextUtils.isEmpty(password)) {
            showFormError(getString(R.string.login_screen_no_password));
        } else {
            mErrorView.setVisibility(View.GONE);
            startAuth(login, password, Authenticator.Type.DEFAULT);
        }
    }

    @Override
    protected void handleAuthSucceeded(Bundle bundle) {
        super.handleAuthSucceeded(bundle);
        onAuthCompleted();
    }

    /**
     * The account is signed in and added.
     */
    protected void onAuthCompleted() {
        hideProgress();
    }

    private void showFormError(String error) {
        mErrorView.setText(error);
        mErrorView.setVisibility(View.VISIBLE);
    }
}
