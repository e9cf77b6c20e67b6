package ru.pelraro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.SignedInAccount;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.ContactsProvider;
import ru.pelraro.stub.server.MailServer;

/**
 * The address book sync as the system runs it: it binds the app's sync adapter service of the
 * contacts authority and starts a sync of the account; the server's address book then is the
 * account's contacts in the app's contacts table, and, through the app's adapter of the phone's
 * contacts, in the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private static final String LOGIN = "user@example.test";

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(app);
        SignedInAccount.signIn(app, server, LOGIN, "secret");
        forgetAdapter();
    }

    /**
     * The service keeps one adapter for the process, made with the application of the test that
     * first bound it; each test is a new process with a new application.
     */
    public static void forgetAdapter() throws Exception {
        java.lang.reflect.Field adapter = SyncService.class.getDeclaredField("sSyncAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void aSyncRunStoresTheServersContactsOfTheAccount() throws Exception {
        server.mailbox().account(LOGIN).addContact("ann@other.test", "Ann");
        server.mailbox().account(LOGIN).addContact("bob@other.test", "Bob");

        SyncResult result = sync(app, new Account(LOGIN, Authenticator.ACCOUNT_TYPE));

        assertNotNull("the sync did not finish", result);
        assertEquals(new ArrayList<>(java.util.Arrays.asList("ann@other.test", "bob@other.test")), storedEmails(LOGIN));
    }

    @Test
    public void aSyncOfOneAccountLeavesTheContactsOfAnotherAlone() throws Exception {
        server.mailbox().account(LOGIN).addContact("ann@other.test", "Ann");
        SignedInAccount.signIn(app, server, "second@example.test", "secret");
        server.mailbox().account("second@example.test").addContact("carl@other.test", "Carl");
        assertNotNull("the sync did not finish", sync(app, new Account("second@example.test", Authenticator.ACCOUNT_TYPE)));

        assertNotNull("the sync did not finish", sync(app, new Account(LOGIN, Authenticator.ACCOUNT_TYPE)));

        assertEquals(java.util.Collections.singletonList("ann@other.test"), storedEmails(LOGIN));
        assertEquals(java.util.Collections.singletonList("carl@other.test"), storedEmails("second@example.test"));
    }

    /**
     * With the contacts permissions granted, the address book sync asks for a sync of the
     * phone's contacts, which the app's adapter of that authority runs: the account's contacts are
     * written to the contacts provider (Robolectric has none: a provider of the test takes them).
     */
    @Test
    public void theAccountsContactsReachThePhonesContacts() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
        server.mailbox().account(LOGIN).addContact("ann@other.test", "Ann");
        Account account = new Account(LOGIN, Authenticator.ACCOUNT_TYPE);
        assertNotNull("the sync did not finish", sync(app, account));
        // the request goes out in the background
        org.robolectric.shadows.ShadowContentResolver.Status asked = null;
        for (long end = System.currentTimeMillis() + 30000; (asked == null || asked.syncRequests == 0)
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            asked = org.robolectric.shadows.ShadowContentResolver.getStatus(account, android.provider.ContactsContract.AUTHORITY);
        }
        assertTrue("a sync of the phone's contacts is asked for", asked != null && asked.syncRequests > 0);

        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
        assertNotNull("the sync did not finish", sync(app, account, SystemContactsSyncService.class,
                android.provider.ContactsContract.AUTHORITY, new Bundle()));

        assertTrue(phone.inserted.toString(), phone.inserted.toString().contains("ann@other.test"));
    }

    /** The phone's contacts provider: it takes what is written and finds nothing stored. */
    public static class PhoneContacts extends android.content.ContentProvider {
        final List<android.content.ContentValues> inserted = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            return new android.database.MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            inserted.add(values);
            return android.content.ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }
    }

    /** Binds the service the manifest declares for sync adapters and runs one sync of the account. */
    public static SyncResult sync(Application app, Account account) throws Exception {
        return sync(app, account, SyncService.class, ContactsProvider.AUTHORITY, new Bundle());
    }

    /** Binds the given sync adapter service as the manifest declares it and runs one sync of the authority. */
    public static SyncResult sync(Application app, Account account, Class<? extends android.app.Service> service,
                                  String authority, Bundle extras) throws Exception {
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : services) {
            names.add(info.serviceInfo.name);
        }
        assertTrue(names.toString(), names.contains(service.getName()));
        Class<?> serviceClass = service;
        IBinder binder = Robolectric.setupService(serviceClass.asSubclass(android.app.Service.class)).onBind(intent);
        long until = System.currentTimeMillis() + 60_000;
        SyncResult result = startSync(binder, account, authority, extras, until);
        // the adapter's thread of the sync before reports it finished just before it ends: a sync
        // started meanwhile is refused as one in progress, and the system's sync manager starts
        // it again later
        while (result != null && result.syncAlreadyInProgress && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            result = startSync(binder, account, authority, extras, until);
        }
        return result;
    }

    private static SyncResult startSync(IBinder binder, Account account, String authority, Bundle extras, long until)
            throws Exception {
        final CountDownLatch finished = new CountDownLatch(1);
        final SyncResult[] result = new SyncResult[1];
        ISyncContext syncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        };
        // the sync manager of the system is the caller
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(syncContext, authority, account, extras);
        // the sync thread's commands report on the main thread, which runs here meanwhile
        while (System.currentTimeMillis() < until && !finished.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    private List<String> storedEmails(String login) {
        List<String> emails = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(Contact.CONTENT_URI, new String[]{Contact.COL_NAME_EMAIL},
                Contact.COL_NAME_ACCOUNT + " = ?", new String[]{login}, Contact.COL_NAME_EMAIL)) {
            while (cursor.moveToNext()) {
                emails.add(cursor.getString(0));
            }
        }
        return emails;
    }
}
