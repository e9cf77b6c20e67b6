/*
 * Shows the given accounts in a dialog and tells the host activity which one the user picked or
 * that the dialog was cancelled. setAccounts stores the list in the fragment arguments, and
 * onCreate reads it back into accounts. The listener is the host activity, set in onAttach and
 * cleared in onDetach, so picks and cancels are reported only while attached.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

public class AccountSelectionFragment extends DialogFragment implements DialogInterface.OnClickListener {

    @Nullable
    private AccountSelectionListener listener;
    protected ArrayList<Account> accounts;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs setAccounts to have run before creation, because getArguments() returns null when
        // no arguments were set.
        accounts = getArguments().getParcelableArrayList("accounts");
    }

    public void setAccounts(ArrayList<Account> accounts) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("accounts", accounts);
        setArguments(args);
    }

    @Override
    public void onAttach(Context activity) {
        if (activity instanceof AccountSelectionListener) {
            listener = (AccountSelectionListener) activity;
        } else {
            // The host must implement AccountSelectionListener, or attaching fails here.
            throw new IllegalStateException("Host must implements AccountSelectionListener interface");
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onAccountSelectionCancelled();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            // which is used directly as an index into accounts, so list item 0 maps to
            // accounts.get(0).
            listener.onAccountSelected(accounts.get(which));
        }
    }
}
