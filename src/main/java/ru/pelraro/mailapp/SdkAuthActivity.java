package ru.pelraro.mailapp;

import android.accounts.Account;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.AccountPickerDialog;
import ru.pelraro.auth.BaseSdkAuthActivity;

/**
 * The app's screen for sign-in requests of other apps (actions
 * {@code ru.pelraro.auth.sdk.OAUTH_LOGIN} and {@code ru.pelraro.auth.sdk.OAUTH_LOGIN_V1}); with
 * several suitable accounts the user picks one in a list.
 */
public class SdkAuthActivity extends BaseSdkAuthActivity {

    @NonNull
    @Override
    protected DialogFragment createAccountDialog(List<Account> accounts) {
        return AccountPickerDialog.newInstance(new ArrayList<>(accounts));
    }
}
