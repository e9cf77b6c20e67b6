/*
 * Checks the stored profiles through three commands run in order: InsertUserProfileDataCommand
 * writes a profile, GetUserProfileDataCommand lists what is stored, and
 * ClearUserProfileDataCommand removes one account's profile by its login. Each command runs with
 * the NOW context and the test blocks on its future, so each step sees the one before it.
 */
package ru.pelraro.mailbox.cmd.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * The profiles offered to trusted apps: one per signed-in account, the latest refresh winning,
 * and gone from the list once its account logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileDataCommandsTest {

    /**
     * Both lookups return a new CommandGroupExecutor whatever type is asked for.
     */
    private static final CommandContext NOW = new CommandContext() {
        @Override
        public CommandExecutor getCommandGroupExecutor() {
            return new CommandGroupExecutor();
        }

        @Override
        public CommandExecutor getSingleCommandExecutor(String type) {
            return new CommandGroupExecutor();
        }
    };

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
    }

    /**
     * Only the user id, login and first name vary between calls; the surname, the null fifth
     * argument and the date string are the same for every profile.
     */
    private void refresh(String userId, String login, String firstName) throws Exception {
        new InsertUserProfileDataCommand(context,
                new UserProfileData(userId, login, firstName, "Smith", null, "01.01.1990")).execute(NOW).get();
    }

    private List<UserProfileData> shared() throws Exception {
        return new GetUserProfileDataCommand(context).execute(NOW).get().getList();
    }

    @Test
    public void refreshReplacesTheAccountsProfileAndLogoutRemovesOnlyIt() throws Exception {
        refresh("1", "ann@example.test", "Ann");
        refresh("2", "joe@example.test", "Joe");
        // This repeats user id "1" with a different first name, so the expected result is still
        // two profiles, with the first account's name replaced.
        refresh("1", "ann@example.test", "Anna");

        List<UserProfileData> profiles = shared();
        assertEquals(2, profiles.size());
        // Only the first account's entry is checked here. The login passed to refresh is what
        // getEmail reports.
        for (UserProfileData profile : profiles) {
            if (profile.getEmail().equals("ann@example.test")) {
                assertEquals("Anna", profile.getFirstName());
            }
        }

        // Clearing by login should remove only that account's profile, which leaves the second
        // one.
        new ClearUserProfileDataCommand(context, "ann@example.test").execute(NOW).get();
        profiles = shared();
        assertEquals(1, profiles.size());
        assertEquals("joe@example.test", profiles.get(0).getEmail());
    }
}
