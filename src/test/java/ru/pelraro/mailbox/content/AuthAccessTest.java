/*
 * Checks AuthAccess, which guards access to a mailbox, for the profile held by a
 * BaseMailboxContext for LOGIN. The test controls Robolectric's AccountManager itself. The first
 * test calls checkAccess directly, and it throws AuthAccessException carrying the profile until
 * the account exists. The second runs the check inside an AccessibilityAction through
 * SimpleAccessor and expects the refusal to reach the delegate's onAuthAccessDenied instead of the
 * action completing.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The sign-in check that guards the start (SplashScreenActivity's check_access) and every
 * mailbox action, run through the accessor the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthAccessTest {

    private static final String LOGIN = "user@mail.test";

    /**
     * Both fields are built per test instance, so each test starts with an empty AccountManager
     * and a fresh profile.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final MailboxContext mailboxContext = new BaseMailboxContext(new MailboxProfile(LOGIN));

    @Test
    public void refusesWithoutAnAccountAndPassesWithOne() throws Exception {
        try {
            // No account exists yet, so the check must throw.
            new AuthAccess(context, mailboxContext).checkAccess();
            fail("no account in the AccountManager");
        } catch (AuthAccess.AuthAccessException e) {
            // The exception carries the profile, so the caller knows which login to sign in.
            assertEquals(LOGIN, e.getProfile().getLogin());
        }

        AccountManager.get(context).addAccountExplicitly(new Account(LOGIN, "com.my.mail"), "secret", null);

        // With the account present the same check passes without throwing.
        new AuthAccess(context, mailboxContext).checkAccess();
    }

    @Test
    public void anUnauthorizedAccountIsRefusedAndTheDelegateAskedToSignIn() {
        Account account = new Account(LOGIN, "com.my.mail");
        AccountManager.get(context).addAccountExplicitly(account, "secret", null);
        // This user-data marker should make AuthAccess refuse the account even though it exists.
        AccountManager.get(context).setUserData(account, "key_unauthorized", "value_unauthorized");
        final List<MailboxProfile> signInRequests = new ArrayList<>();
        RecordingAction action = new RecordingAction();

        // SimpleAccessor runs the action. An AuthAccessException from it must arrive as
        // onAuthAccessDenied with the context's profile, which is the only callback this adapter
        // overrides.
        new SimpleAccessor(new DelegateAdapter() {
            @Override
            public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
                signInRequests.add(profile);
            }
        }, null).access(action);

        assertEquals(1, signInRequests.size());
        // assertSame requires the very profile object held by mailboxContext, not merely an equal
        // one.
        assertSame(mailboxContext.getProfile(), signInRequests.get(0));
        // ran stays false because checkAccess threw before the flag was set.
        assertTrue(!action.ran);
    }

    /**
     * ran is set only after checkAccess returns, so it shows whether the check passed.
     */
    private class RecordingAction implements AccessibilityAction {
        boolean ran;

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            new AuthAccess(context, mailboxContext).checkAccess();
            ran = true;
        }
    }

    /**
     * Every callback fails the test, so a test reaches only the callbacks it overrides.
     */
    private static class DelegateAdapter implements AccessibilityErrorDelegate {
        @Override
        public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
            fail();
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
            fail();
        }

        @Override
        public void onPinAccessDenied(AccessCallBack callBack) {
            fail();
        }

        @Override
        public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions) {
            fail();
        }

        @Override
        public void onDataManagerNotReady(AccessCallBack callBack, DataManager dataManager) {
            fail();
        }

        @Override
        public void onActivityNotResumed(AccessCallBack callBack) {
            fail();
        }

        @Override
        public void onCannotResolveFolder(AccessCallBack callBack, long folderId) {
            fail();
        }

        @Override
        public void onAccessibilityException(AccessCallBack callBack) {
            fail();
        }
    }
}
