package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ImageLoader;
import ru.pelraro.fragments.view.AccountImageView;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

/**
 * The account carousel of the folder drawer: one avatar per signed-in account, the current one
 * highlighted. It follows changes of the accounts while it is observed.
 */
public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.AccountHolder> {

    private final Context context;
    private final ProfileListener<MailboxProfile> listener;
    private final CommonDataManager dataManager;
    private final ResourceObserver accountsObserver = new ResourceObserver(
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts",
            "vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts") {
        @Override
        public void onChanged() {
            super.onChanged();
            reloadAccounts();
        }
    };
    private List<MailboxProfile> accounts = new ArrayList<>();

    public AccountsAdapter(Context context, ProfileListener<MailboxProfile> listener) {
        this.context = context;
        this.listener = listener;
        this.dataManager = CommonDataManager.from(context);
    }

    public void registerObserver() {
        dataManager.registerObserver(accountsObserver);
    }

    public void unregisterObserver() {
        dataManager.unregisterObserver(accountsObserver);
    }

    public void reloadAccounts() {
        accounts = new ArrayList<>(dataManager.getAccounts());
        notifyDataSetChanged();
    }

    /**
     * The position of the account in use, or -1 when it is not listed.
     */
    public int getCurrentPosition() {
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
        holder.avatar.setHighlighted(position == getCurrentPosition());
        ImageLoader.from(context).forEmail(login).showAvatar(holder.avatar, login, context);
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
            avatar = (AccountImageView) itemView.findViewById(R.id.account_avatar);
        }
    }
}
