/*
 * Shows a dialog that lists accounts by name. The tapped row is reported through this fragment,
 * which is the dialog's click listener. newInstance stores the list with the inherited
 * setAccounts. onCreateDialog later reads that list, so the list must be set before the dialog is
 * created. It wraps the list in an adapter and gives the adapter to the shared alert builder.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pelraro.authlib.R;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;

public class AccountPickerDialog extends AccountSelectionFragment implements DialogInterface.OnClickListener {

    /**
     * The accounts are set on the fresh fragment here, so onCreateDialog can find them through the
     * inherited accounts field.
     */
    public static AccountPickerDialog newInstance(ArrayList<Account> accounts) {
        AccountPickerDialog dialog = new AccountPickerDialog();
        dialog.setAccounts(accounts);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DialogBuilderFactory.AlertBuilder builder = new DialogBuilderFactory.AlertBuilder(getContext());
        // Passing this as the listener makes a tap on row N arrive in the click callback with
        // which equal to N.
        builder.setAdapter(new AccountsAdapter(accounts), this);
        builder.setTitle(R.string.choose_account);
        return builder.create().getDialog();
    }

    private class AccountsAdapter extends BaseAdapter {
        private ArrayList<Account> accounts;

        public AccountsAdapter(ArrayList<Account> accounts) {
            this.accounts = accounts;
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the account's hashCode, so two equal accounts get the same id.
            return accounts.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Account account = (Account) getItem(position);
            if (account != null) {
                // A recycled row is reused as it is; a new row is inflated only when the list has
                // none to offer, and either way the name text is overwritten.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.account_list_item, parent, false);
                }
                TextView text = (TextView) convertView.findViewById(R.id.account_name);
                text.setText(account.name);
            }
            return convertView;
        }
    }
}
