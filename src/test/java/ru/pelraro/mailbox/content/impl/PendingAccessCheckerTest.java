/*
 * Builds one PendingAccessChecker over a fixed profile login, a DataManager that only reports it
 * is ready, and a folder resolver that knows only the locked folder. Each test adds checks and
 * calls executeChecks, expecting a particular exception while the condition is unmet, then makes
 * it good in the emulated system and runs the same checker again. So executeChecks rereads
 * accounts and permissions on every call, and its added checks stay in place between calls.
 */
package ru.pelraro.mailbox.content.impl;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FolderAccess;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The checks every screen action runs through ActionBuilderImpl: sign-in, folder lock and
 * permissions, each refusing with the reason the screen then asks the user about.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingAccessCheckerTest {

    /**
     * The profile's login; addAccount creates the platform account under this name.
     */
    private static final String LOGIN = "user@mail.test";
    /**
     * The only id the resolver maps to a folder; every other id resolves to null.
     */
    private static final long LOCKED_FOLDER = 7L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final MailBoxFolder lockedFolder = new MailBoxFolder("Private", LOCKED_FOLDER);
    private PendingAccessChecker checker;

    @Before
    public void setUp() {
        // Access type 1 is what makes the checker refuse this folder in the locked-folder test.
        lockedFolder.setAccessType(1);
        // A dynamic proxy answers true to isInitialized and null to any other call, so the checker
        // sees its data as ready.
        DataManager ready = (DataManager) Proxy.newProxyInstance(DataManager.class.getClassLoader(),
                new Class<?>[]{DataManager.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Compared by method name only, so every isInitialized overload answers
                        // true.
                        return "isInitialized".equals(method.getName()) ? Boolean.TRUE : null;
                    }
                });
        // The PIN check is switched off so it cannot refuse before the checks under test.
        checker = new PendingAccessChecker(app, new BaseMailboxContext(new MailboxProfile(LOGIN)), ready,
                new PendingAccessChecker.FolderResolver() {
                    @Override
                    public MailBoxFolder resolveFolder(long folderId) {
                        return folderId == LOCKED_FOLDER ? lockedFolder : null;
                    }
                }).disablePinAccessCheck();
    }

    @Test
    public void refusesWithoutAnAccount() throws Exception {
        try {
            // No platform account exists yet, so the sign-in check refuses and its exception
            // carries the profile.
            checker.executeChecks();
            fail("no account");
        } catch (AuthAccess.AuthAccessException expected) {
            assertEquals(LOGIN, expected.getProfile().getLogin());
        }
        addAccount();
        // The account now exists and the same checker passes with no change to its checks.
        checker.executeChecks();
    }

    @Test
    public void refusesALockedFolderAndAnUnknownOne() throws Exception {
        addAccount();
        checker.addFolderAccessCheck(LOCKED_FOLDER);
        try {
            checker.executeChecks();
            fail("folder is locked");
        } catch (FolderAccess.FolderAccessException expected) {
            assertEquals(LOCKED_FOLDER, (long) expected.getInaccessibleFolder().getId());
        }

        // Skipping takes the locked folder off, so the run reaches id 99; the resolver returns
        // null for it and the checker names the id it could not resolve.
        checker.skipFolderAccessCheck(LOCKED_FOLDER).addFolderAccessCheck(99L);
        try {
            checker.executeChecks();
            fail("folder 99 is not known");
        } catch (FolderResolveException expected) {
            assertEquals(99L, expected.getFolderId());
        }
    }

    @Test
    public void refusesWithoutTheGrantedPermission() throws Exception {
        addAccount();
        checker.addPermissionCheck(Permission.WRITE_EXTERNAL_STORAGE);
        try {
            checker.executeChecks();
            fail("storage not granted");
        } catch (PermissionAccess.PermissionException expected) {
            // The denied permissions come as a list; the one check added is its first item.
            assertEquals(Permission.WRITE_EXTERNAL_STORAGE, expected.getDeniedPermissions().get(0));
        }
        // Granted in the emulated system; the rerun passes, so permissions are read at check time.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        checker.executeChecks();
    }

    private void addAccount() {
        // Type "com.my.mail", the same type the sign-in check looks for; no user data is stored
        // with the account.
        AccountManager.get(app).addAccountExplicitly(new Account(LOGIN, "com.my.mail"), "secret", null);
    }
}
