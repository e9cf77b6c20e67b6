/*
 * Lists mailbox profiles so the user can choose an account. Each row shows the login and an
 * avatar, plus a display name when the account manager holds first or last name data. The account
 * list comes from CommonDataManager through a resource observer registered in the constructor.
 * Every accounts change reloads the list through setAccounts, which passes it through the
 * overridable filterProfiles before notifying the view. A row is enabled only when the optional
 * mail feature is supported for its login and the visibility controller allows it. unregister
 * detaches the observer.
 */
package ru.pelraro.fragments.adapter;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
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
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

public class AccountChooserAdapter extends AccountNameAdapter {
	private final CommonDataManager dataManager;
	private final ImageLoader avatarManager;
	private List<MailboxProfile> accounts;
	private final LayoutInflater inflater;
	/**
	 * Both the item and the directory content types for accounts are watched. An invalidation is
	 * handled like a change, so either one reloads the full list from the data manager.
	 */
	private final ResourceObserver accountsObserver = new ResourceObserver("vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts",
			"vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts") {
		@Override
		public void onChanged() {
			setAccounts(dataManager.getAccounts());
		}
		@Override
		public void onInvalidated() {
			onChanged();
		}
	};
	private ChooseAccountActivity.VisibilityController visibilityController;
	private Context context;
	private final MailFeature feature;

	public AccountChooserAdapter(Context context, ChooseAccountActivity.VisibilityController controller, MailFeature feature) {
		super(context);
		inflater = LayoutInflater.from(context);
		dataManager = CommonDataManager.from(context);
		dataManager.registerObserver(accountsObserver);
		visibilityController = controller;
		avatarManager = ImageLoader.from(context);
		this.context = context;
		this.feature = feature;
	}

	/**
	 * This must run before the list asks for counts or rows, because accounts starts as null and
	 * getCount reads its size directly.
	 */
	public void setAccounts(List<MailboxProfile> accounts) {
		this.accounts = filterProfiles(accounts);
		notifyDataSetChanged();
	}

	/**
	 * Hook for subclasses to narrow the list. The default keeps every profile and returns the same
	 * list instance.
	 */
	protected List<MailboxProfile> filterProfiles(List<MailboxProfile> profile) {
		return profile;
	}

	public void unregister() {
		dataManager.unregisterObserver(accountsObserver);
	}

	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return getProfile(position);
	}

	public MailboxProfile getProfile(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds "first last" from the account's user data and drops a missing part. For example, a
	 * null first name with last name "Lee" gives " Lee", which trim turns into "Lee". When both
	 * are missing the result is an empty string.
	 */
	private String getDisplayName(String accountName) {
		Account account = new Account(accountName, "com.my.mail");
		String userFirstName = getAccountManager().getUserData(account, "account_key_first_name");
		String userLastName = getAccountManager().getUserData(account, "account_key_last_name");
		String display = "";
		if (userFirstName != null) {
			display += userFirstName;
		}
		if (userLastName != null) {
			display += " " + userLastName;
		}
		return display.trim();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The three child views are looked up once per row view and cached in the tag, so recycled
		// views reuse that holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.account_chooser_list_item, null);
			AccountViewHolder holder = new AccountViewHolder();
			holder.emailView = (TextView) convertView.findViewById(R.id.account_email);
			holder.nameView = (TextView) convertView.findViewById(R.id.account_name);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			convertView.setTag(holder);
		}
		AccountViewHolder holder = (AccountViewHolder) convertView.getTag();
		bindViewHolder(position, holder);
		return convertView;
	}

	private void bindViewHolder(int position, AccountViewHolder holder) {
		MailboxProfile account = accounts.get(position);
		String login = account.getLogin();

		avatarManager.forEmail(login).setAvatar(holder.avatarView, getUserFullName(login), context);

		holder.emailView.setText(login);
		holder.emailView.setEnabled(isEnabled(position));
		final String displayName = getDisplayName(login);
		// An empty display name hides the second line instead of leaving a blank row.
		if(TextUtils.isEmpty(displayName)) {
			holder.nameView.setVisibility(View.GONE);
		}
		else {
			holder.nameView.setText(displayName);
			holder.nameView.setVisibility(View.VISIBLE);
		}
		holder.nameView.setEnabled(isEnabled(position));
	}

	@Override
	public boolean isEnabled(int position) {
		AccountStore accountStore = Authenticator.getAccountStore(context.getApplicationContext());
		MailboxProfile profile = accounts.get(position);
		// A null feature skips the feature check, leaving the visibility controller as the only
		// gate.
		return (feature == null || dataManager.isFeatureSupported(profile.getLogin(), feature, context))
				&& visibilityController.isEnabled(accountStore, profile.getLogin());
	}

	private static class AccountViewHolder {
		private TextView emailView;
		private TextView nameView;
		private ImageView avatarView;
	}
}
