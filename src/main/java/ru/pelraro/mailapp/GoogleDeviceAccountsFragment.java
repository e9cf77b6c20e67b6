/*
 * Lists the names of the device's "com.google" accounts and, when one is tapped, asks the hosting
 * activity to sign that address in as an OAUTH account. The tap becomes an AUTHENTICATE message
 * handed to the activity, so the host must implement AuthController. The fragment keeps no state
 * of its own between calls.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;

import ru.pelraro.auth.AuthController;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.Message;

/**
 * Gmail on a device with Google accounts (LoginActivity.loginGoogle): the device's Google
 * accounts are listed, and the one picked signs in through Google's OAuth page with its address.
 */
public class GoogleDeviceAccountsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.google_account_picker_activity, container, false);
        ArrayList<String> logins = new ArrayList<>();
        // Only the account names are kept, in the order the authenticator returns them; with no
        // Google accounts the list is simply empty.
        for (Account account : Authenticator.getInstance(getContext().getApplicationContext()).getAccountsByType("com.google")) {
            logins.add(account.name);
        }
        ListView list = (ListView) view.findViewById(R.id.google_accounts_list);
        list.setAdapter(new ArrayAdapter<>(getContext(), R.layout.google_accounts_list_item, R.id.google_account_name, logins));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // getActivity() is cast to AuthController below, so a host activity that does not
                // implement it fails here with a ClassCastException.
                Bundle signIn = new Bundle();
                // The adapter holds plain strings, so the tapped item is the login itself, passed
                // under the "authAccount" key together with the OAUTH account type.
                signIn.putString("authAccount", (String) parent.getItemAtPosition(position));
                signIn.putString("mailru_accountType", Authenticator.Type.OAUTH.toString());
                ((AuthController) getActivity()).onMessageHandle(new Message(Message.Id.AUTHENTICATE, signIn));
            }
        });
        return view;
    }
}
