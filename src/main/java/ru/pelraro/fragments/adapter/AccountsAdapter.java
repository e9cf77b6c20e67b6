/*
 * Backs two widgets from one copied list of accounts: a RecyclerView carousel of avatars and a
 * Spinner of logins. The carousel goes through onCreateViewHolder and onBindViewHolder with
 * RecyclerView notifications. The spinner goes through the SpinnerAdapter methods, whose observers
 * sit in a separate DataSetObservable. reloadAccounts refreshes both widgets, and it runs on each
 * accounts change while registerObserver is in effect. Taps and long presses on an avatar go to
 * the ProfileListener.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ImageLoader;
import ru.pelraro.fragments.view.AccountImageView;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

/**
 * The signed-in accounts: as the account carousel of the folder drawer, one avatar per account
 * with the current one highlighted, following changes of the accounts while it is observed; and
 * as the account spinner of the new mail screen, one login per row with the marked one checked
 * in the drop-down.
 */
public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.AccountHolder> implements SpinnerAdapter {

    private final Context context;
    private final ProfileListener<MailboxProfile> listener;
    private final CommonDataManager dataManager;
    /**
     * Listens for the accounts directory and item content types; after the base handling, every
     * change reloads the list.
     */
    private final ResourceObserver accountsObserver = new ResourceObserver(
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts",
            "vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts") {
        @Override
        public void onChanged() {
            super.onChanged();
            reloadAccounts();
        }
    };
    /**
     * Replaced, not mutated: each load stores a new ArrayList built from the data manager's
     * accounts, and every view method reads that snapshot.
     */
    private List<MailboxProfile> accounts = new ArrayList<>();
    /**
     * Spinner observers are kept here, apart from RecyclerView's own observers, because
     * SpinnerAdapter reports through DataSetObserver.
     */
    private final DataSetObservable spinnerObservable = new DataSetObservable();
    /**
     * -1 checks no drop-down row; any other position outside the list checks nothing either.
     */
    private int markedPosition = -1;
    private int selectedPosition;

    public AccountsAdapter(Context context, ProfileListener<MailboxProfile> listener) {
        this.context = context;
        this.listener = listener;
        this.dataManager = CommonDataManager.from(context);
    }

    /**
     * The spinner form: the accounts as they are now; a row choice is read back through getItem.
     */
    public AccountsAdapter(Context context) {
        // The spinner form passes no listener and fills the list at once, since it does not depend
        // on the observer to load it.
        this(context, null);
        accounts = new ArrayList<>(dataManager.getAccounts());
    }

    public void registerObserver() {
        dataManager.registerObserver(accountsObserver);
    }

    public void unregisterObserver() {
        dataManager.unregisterObserver(accountsObserver);
    }

    /**
     * Takes a fresh snapshot and notifies both kinds of observers, so the carousel and the spinner
     * redraw from the same list.
     */
    public void reloadAccounts() {
        accounts = new ArrayList<>(dataManager.getAccounts());
        notifyDataSetChanged();
        spinnerObservable.notifyChanged();
    }

    /**
     * The position of the account with this login, or -1 when it is not listed.
     */
    public int indexOfLogin(String login) {
        // A linear scan with equals, where the first match wins. Example: with logins [a, b], "b"
        // gives 1 and "c" gives -1.
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getLogin().equals(login)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the spinner observers are told, because only the drop-down shows the mark.
     */
    public void setMarkedPosition(int position) {
        markedPosition = position;
        spinnerObservable.notifyChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when one is given; otherwise it inflates the platform spinner item
        // and sets its text1 to the login.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(accounts.get(position).getLogin());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
        text.setText(accounts.get(position).getLogin());
        // Only the row at markedPosition is checked; while it is -1, every row is unchecked.
        text.setChecked(position == markedPosition);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // The closed spinner and the drop-down each use a single layout, so one view type
        // suffices.
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return accounts.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        spinnerObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        spinnerObservable.unregisterObserver(observer);
    }

    /**
     * The position of the account in use, or -1 when it is not listed.
     */
    public int getCurrentPosition() {
        // The current mailbox context's profile is matched by login. A null profile ends the loop
        // at once, and an unlisted login falls through, so both give -1.
        MailboxProfile current = dataManager.getMailboxContext().getProfile();
        for (int i = 0; current != null && i < accounts.size(); i++) {
            if (accounts.get(i).getLogin().equals(current.getLogin())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public AccountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AccountHolder(LayoutInflater.from(context).inflate(R.layout.drawer_account_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AccountHolder holder, int position) {
        final MailboxProfile profile = accounts.get(position);
        String login = profile.getLogin();
        // getCurrentPosition scans the whole list for each bound row; only the current account's
        // avatar is highlighted.
        holder.avatar.setHighlighted(position == getCurrentPosition());
        ImageLoader.from(context).forEmail(login).showAvatar(holder.avatar, login, context);
        // The handlers capture this row's profile, so a rebind replaces them with ones for the
        // newly bound account.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProfileSelected(profile);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.copyLogin(profile);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    static class AccountHolder extends RecyclerView.ViewHolder {

        final AccountImageView avatar;

        AccountHolder(View itemView) {
            super(itemView);
            // The item layout must hold an AccountImageView with the account_avatar id, or this
            // cast fails.
            avatar = (AccountImageView) itemView.findViewById(R.id.account_avatar);
        }
    }
}
