/*
 * Android sync adapter that downloads the server contact list for accounts whose mailbox supports
 * the address book. syncAddressBook builds a mailbox context from the account and its stored type,
 * then runs the server contacts request through RequestArbiter and waits. When the result holds
 * contacts, it merges them locally, reports their count and refreshes contact shortcuts from a
 * second contacts request. It then asks for an urgent contacts provider sync if contact
 * permissions are granted.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.GetContactsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.server.ServerContactsCommand;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.ContactShortcutUpdater;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncAdapter", logLevel = Level.D)
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final Log log = Log.getLog(SyncAdapter.class);

    private final Context context;
    private final AccountStore authenticator;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
        authenticator = Authenticator.getAccountStore(this.context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        log.d("onPerformSync: account=" + account.name);
        // Accounts without the address book feature are skipped and nothing else is done.
        if (CommonDataManager.from(context).isFeatureSupported(account.name, MailFeature.ADDRESS_BOOK)) {
            syncAddressBook(account);
        }
    }

    private void syncAddressBook(Account account) {
        MailboxProfile profile = new MailboxProfile(account.name, null);
        String type = authenticator.getUserData(account, "type");
        // An empty or missing type falls back to the default. Any other value must match an
        // Authenticator.Type constant exactly, or valueOf throws IllegalArgumentException.
        profile.setType(TextUtils.isEmpty(type) ? Authenticator.Type.getDefaultType() : Authenticator.Type.valueOf(type));
        MailboxContext mailboxContext = new BaseMailboxContext(profile);

        // Unauthorized accounts skip all network work.
        if (!MailboxProfile.isUnauthorized(mailboxContext.getProfile().getLogin(), authenticator)) {
            RequestArbiter arbiter = RequestArbiter.from(getContext());

            try {
                ServerContactsCommand serverContactsCommand = new ServerContactsCommand(context, new ServerCommandEmailParams(mailboxContext));
                // The server command is wrapped in a BaseCommand and executed on the arbiter.
                // get() blocks this sync thread until it completes.
                BaseCommand baseCommand = new BaseCommand(getContext(), mailboxContext, ServerContactsCommand.class);
                baseCommand.addCommand(serverContactsCommand);
                Object status = baseCommand.execute(arbiter).get();

                // Three checks must all pass: OK status, non-null data and a non-null contact
                // list. Otherwise nothing is saved or refreshed.
                if (CommandStatusUtils.statusOK(status) && ((CommandStatus<?>) status).getData() != null) {
                    ServerContactsCommand.Result data = (ServerContactsCommand.Result) ((CommandStatus<?>) status).getData();
                    if (data.getContacts() != null) {
                        // Order: local merge and analytics first, then the shortcut refresh, then
                        // the provider sync request. An exception from the shortcut fetch skips
                        // the sync request.
                        saveAndReportContacts(data.getContacts(), account);
                        fetchContacts(arbiter);
                        requestContactsSync();
                    }
                }
            } catch (InterruptedException e) {
                // sync interrupted, skip it
            } catch (ExecutionException e) {
                // A failure in any awaited command leaves onPerformSync as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    private void requestContactsSync() {
        // READ_CONTACTS and WRITE_CONTACTS must both be granted, otherwise no contacts provider
        // sync is requested.
        if (Permission.READ_CONTACTS.isGranted(getContext()) && Permission.WRITE_CONTACTS.isGranted(getContext())) {
            CommonDataManager.from(getContext()).requestUrgentSync(ContactsContract.AUTHORITY);
        }
    }

    private void fetchContacts(RequestArbiter arbiter) throws InterruptedException, ExecutionException {
        // The awaited result is cast straight to a list of Contact and given to
        // ContactShortcutUpdater. ContactsParams gets 3 and true as they stand.
        List<Contact> contacts = (List<Contact>) new GetContactsCommand(context, new GetContactsCommand.ContactsParams(3, true))
                .execute(arbiter)
                .get();
        ContactShortcutUpdater updater = new ContactShortcutUpdater(context);
        updater.update(contacts);
    }

    @Analytics
    private void saveAndReportContacts(List<Contact> contactList, Account account) {
        log.d("loadAddressBook mLoadedContactsList.size =" + contactList.size());
        new MergeContacsLocal(context, account.name, contactList).execute();

        Context applicationContext = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        // ContactAnalytics formats the count before sending. The event is skipped when it reports
        // its limit reached or when the context is AnalyticsExempt.
        AddressBookFragment.ContactAnalytics analytics = new AddressBookFragment.ContactAnalytics("50");
        params.put("size", String.valueOf(analytics.formatInt(contactList.size())));
        final boolean skipAnalytics = analytics.isLimitReached() || applicationContext instanceof AnalyticsExempt;
        if (!skipAnalytics) {
            AnalyticsTracker.from(applicationContext).send("Addr_Book_Local_State", params);
        }
    }
}
