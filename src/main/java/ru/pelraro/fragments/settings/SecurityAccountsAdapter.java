/*
 * Lists accounts with their avatar, login and full name, and passes a tap on a row to an
 * OnTerminateClickListener with that account's profile. Whether a row is enabled is asked of the
 * visibility controller, with the account store and the login. The list's own isEnabled asks it,
 * and so does each row when it is bound. Disabled rows get disabled text and no click listener.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.ImageLoader;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.AccountNameAdapter;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The accounts of the security screen: a tap on an enabled row asks to end the other sessions of
 * that account. Rows the visibility controller does not allow are greyed out and not clickable.
 */
public class SecurityAccountsAdapter extends AccountNameAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final ImageLoader avatarManager;
    private final OnTerminateClickListener listener;
    private final ChooseAccountActivity.VisibilityController visibilityController;
    /**
     * Read directly by getCount and getItem; setAccounts only replaces the reference.
     */
    private List<MailboxProfile> accounts;

    public SecurityAccountsAdapter(Context context, List<MailboxProfile> accounts,
                                   OnTerminateClickListener listener,
                                   ChooseAccountActivity.VisibilityController visibilityController) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.avatarManager = ImageLoader.from(context);
        this.accounts = accounts;
        this.listener = listener;
        this.visibilityController = visibilityController;
    }

    public void setAccounts(List<MailboxProfile> accounts) {
        this.accounts = accounts;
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
        // Ids are positions, so they change when the list order does.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // The account store is looked up on every call, i.e. for each row bound and whenever the
        // list view asks.
        AccountStore accountStore = Authenticator.getAccountStore(context.getApplicationContext());
        return visibilityController.isEnabled(accountStore, getItem(position).getLogin());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.account_chooser_list_item, parent, false);
        }
        final MailboxProfile profile = getItem(position);
        final String login = profile.getLogin();
        // Computed once, so the text state, the click listener and the clickable flag agree for
        // this row.
        final boolean enabled = isEnabled(position);
        TextView emailView = (TextView) convertView.findViewById(R.id.account_email);
        TextView nameView = (TextView) convertView.findViewById(R.id.account_name);
        ImageView avatarView = (ImageView) convertView.findViewById(R.id.avatar);
        final String name = getUserFullName(login);
        // The avatar is loaded for the login, with the full name passed along.
        avatarManager.forEmail(login).setAvatar(avatarView, name, context);
        emailView.setText(login);
        emailView.setEnabled(enabled);
        nameView.setText(name);
        // An empty full name hides its line instead of leaving a blank one.
        nameView.setVisibility(name.isEmpty() ? View.GONE : View.VISIBLE);
        nameView.setEnabled(enabled);
        // A recycled row must lose the listener of its previous account, hence null for a disabled
        // row rather than leaving the old listener in place.
        convertView.setOnClickListener(enabled ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTerminateClick(profile);
            }
        } : null);
        // This comes after setOnClickListener, which makes the view clickable, so a disabled row
        // ends up not clickable.
        convertView.setClickable(enabled);
        return convertView;
    }

    public interface OnTerminateClickListener {
        void onTerminateClick(MailboxProfile profile);
    }
}
