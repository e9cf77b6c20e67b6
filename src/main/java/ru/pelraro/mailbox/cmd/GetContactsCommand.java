/*
 * Builds the contact list from contacts cached in the local database plus the system contacts,
 * when READ_CONTACTS is granted. Duplicates are collapsed through a HashSet, and the result is
 * sorted and then cut to the requested limit. ContactsParams supplies the limit, the priority-sort
 * switch and a skipEmpty flag passed to the system contacts helper. Merging also sends an
 * analytics event with the system contact count. The work runs on the single-command executor
 * named IPC.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsUtils;
import ru.pelraro.analytics.NoAnalyticsContext;
import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.ContactsProvider;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GetContactsCmd")
public class GetContactsCommand extends Command {

    private static final Log log = Log.getLog(GetContactsCommand.class);
    private final Context context;

	@Override
	protected Object onExecute(CommandContext commandContext) {
		return loadContacts(commandContext);
	}

	public GetContactsCommand(Context context, GetContactsCommand.ContactsParams params) {
		super(params);
		this.context = context;
	}

	private Context getContext() {
		return context;
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext cc) {
		return cc.getSingleCommandExecutor("IPC");
	}

	protected List<Contact> loadContacts(CommandContext cc) {
		// Never null: a missing DAO or an SQL error yields an empty list.
		final List<Contact> cachedContacts = queryContactsFromDb();
		final List<Contact> systemContacts = new ArrayList<>();
		// Without the permission only the cached contacts are used.
		if (Permission.READ_CONTACTS.isGranted(context)) {
			systemContacts.addAll(SystemContactsProviderHelper.getSystemContacts(context, false, ((ContactsParams) getParams()).isSkipEmpty()));
		}

		List<Contact> contacts = mergeContacts(cachedContacts, systemContacts);
		int contactsLimit = ((ContactsParams) getParams()).getLimit();
		// A limit of 0 or less keeps every contact; limit 10 on 25 contacts gives the first 10,
		// and limit 30 gives all 25. The sublist is a view of the sorted list.
		return contactsLimit > 0 && contacts.size() > 0 ? contacts.subList(
				0, contactsLimit >= contacts.size() ? contacts.size() : contactsLimit) : contacts;
	}

    private List<Contact> queryContactsFromDb() {
        final Dao<Contact, String> dao = ContactsProvider.getDao(getContext(), Contact.class);
        List<Contact> contacts = new ArrayList<>();
        if (dao != null) {
            try {
                contacts = dao.queryForAll();
            } catch (SQLException e) {
                log.e("error retrieving contacts", e);
            }
        }
        return contacts;
    }

	@Analytics
	private List<Contact> mergeContacts(final List<Contact> cachedContacts, final List<Contact> systemContacts) {
        // Duplicates are judged by Contact's equals and hashCode; a HashSet keeps the first equal
        // element, so a cached contact wins over an equal system contact.
        final Set<Contact> result = new HashSet<>();
        result.addAll(cachedContacts);
        result.addAll(systemContacts);
        final List<Contact> sortedContacts = new ArrayList<>(result);
        Collections.sort(sortedContacts, new ContactComparator(((ContactsParams) getParams()).isSortByPriority()));
        // The sorted list is a separate copy, so clearing the set leaves it intact.
        result.clear();
        Context analyticsContext = getContext();
        Map<String, String> analyticsParams = new LinkedHashMap<>();
        AddressBookFragment.ContactAnalytics sizeEvaluator = new AddressBookFragment.ContactAnalytics("50");
        // Only the system contact count is reported, formatted by ContactAnalytics; the event is
        // not sent when shouldSkip is true or the context is a NoAnalyticsContext.
        analyticsParams.put("size", String.valueOf(sizeEvaluator.formatInt(systemContacts.size())));
        boolean skipped = sizeEvaluator.shouldSkip();
        if (!(analyticsContext instanceof NoAnalyticsContext) && !skipped) {
            AnalyticsUtils.getInstance(analyticsContext).sendEventWithParams("Addr_Book_System_State", analyticsParams);
        }
		return sortedContacts;
	}

  public static class ContactsParams {

		private final int limit;
		private final boolean sortByPriority;
		private final boolean skipEmpty;

		/**
		 * Defaults: no limit, name order and skipEmpty off.
		 */
		public ContactsParams() {
			this(0, false);
		}

		public ContactsParams(int limit, boolean sortByPriority) {
			this(limit, sortByPriority, false);
		}

		public ContactsParams(int limit, boolean sortByPriority, boolean skipEmpty) {
			this.limit = limit;
			this.sortByPriority = sortByPriority;
			this.skipEmpty = skipEmpty;
		}

		public int getLimit() {
			return limit;
		}

		public boolean isSkipEmpty() {
			return skipEmpty;
		}

		public boolean isSortByPriority() {
			return sortByPriority;
		}

		/**
		 * Equality and hashCode cover all three fields.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ContactsParams that = (ContactsParams) o;

			return limit == that.limit && sortByPriority == that.sortByPriority && skipEmpty == that.skipEmpty;

		}

		@Override
		public int hashCode() {
			int result = limit;
			result = 31 * result + (sortByPriority ? 1 : 0);
			result = 31 * result + (skipEmpty ? 1 : 0);
			return result;
		}
	}

	/**
	 * Orders by descending priority when enabled, otherwise by last name, or display name when
	 * there is no last name, ignoring case, then by email.
	 */
	private static class ContactComparator implements Serializable, Comparator<Contact> {
		private static final long serialVersionUID = 1752426154794947812L;
		private final boolean mSortByPriority;

		public ContactComparator(boolean sortByPriority) {
			mSortByPriority = sortByPriority;
		}

		@Override
		public int compare(Contact lhs, Contact rhs) {
			final int result;
			if (mSortByPriority && lhs.getPriority() != rhs.getPriority()) {
				// Higher priority first: priorities 5 and 2 give 2 - 5 = -3, so the contact with
				// priority 5 sorts earlier.
				result = rhs.getPriority() - lhs.getPriority();
			} else {
				// Each contact is expected to have a last name or a display name to compare.
				result = (lhs.getLastName() != null ? lhs.getLastName() : lhs.getDisplayName())
						.compareToIgnoreCase(rhs.getLastName() != null ? rhs.getLastName() : rhs.getDisplayName());
				if (result == 0) {
					// If either email is null the two contacts count as equal.
					return lhs.getEmail() != null && rhs.getEmail() != null ? lhs.getEmail().compareToIgnoreCase(rhs.getEmail()) : 0;
				}
			}
			return result;
		}
	}
}
