/*
 * Backs a list with one row per MailboxProfile, reading the first and last name of each row from
 * the account manager's user data at bind time rather than from the profile. getView reuses row
 * views and attaches fresh click listeners on every call, so a reused row reports the profile and
 * names it currently shows. Taps are passed to an optional AccountActionListener, which can be set
 * or replaced after the adapter is built.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.ImageLoader;
import ru.pelraro.fragments.adapter.AccountNameAdapter;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The accounts of the name and avatar screen: each row shows the avatar, the login and the first
 * and last name stored on the account; tapping the avatar or a name asks to change it.
 */
public class AccountsAdapter extends AccountNameAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final ImageLoader avatarManager;
    /**
     * Kept by reference; getCount and getItem read the list anew on every call.
     */
    private final List<MailboxProfile> accounts;
    private AccountActionListener actionListener;

    public AccountsAdapter(Context context, List<MailboxProfile> accounts) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.avatarManager = ImageLoader.from(context);
        this.accounts = accounts;
    }

    public void setActionListener(AccountActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public MailboxProfile getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not follow an account when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given; a reused row is filled again below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.account_avatar_name_item, parent, false);
        }
        final MailboxProfile profile = getItem(position);
        final String login = profile.getLogin();
        // The account is looked up by the login under the app's account type; a name that was
        // never stored comes back null and its TextView shows no text.
        Account account = new Account(login, "com.my.mail");
        final String firstName = getAccountManager().getUserData(account, "account_key_first_name");
        final String lastName = getAccountManager().getUserData(account, "account_key_last_name");

        ImageView avatarView = (ImageView) convertView.findViewById(R.id.avatar);
        // The avatar is requested for the login, with the full name from the base adapter passed
        // along.
        avatarManager.forEmail(login).setAvatar(avatarView, getUserFullName(login), context);
        ((TextView) convertView.findViewById(R.id.account_email)).setText(login);
        TextView firstNameView = (TextView) convertView.findViewById(R.id.first_name);
        firstNameView.setText(firstName);
        TextView lastNameView = (TextView) convertView.findViewById(R.id.last_name);
        lastNameView.setText(lastName);

        // The listener field is read when the tap happens, not at bind time, so a listener set
        // later still receives taps on rows already shown.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onAvatarClick(profile);
                }
            }
        });
        // The name captured here is the one read in this bind, so the listener gets the name the
        // row shows.
        firstNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onFirstNameClick(profile, firstName);
                }
            }
        });
        lastNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onLastNameClick(profile, lastName);
                }
            }
        });
        return convertView;
    }

    public interface AccountActionListener {
        void onAvatarClick(MailboxProfile profile);

        void onFirstNameClick(MailboxProfile profile, String firstName);

        void onLastNameClick(MailboxProfile profile, String lastName);
    }
}
