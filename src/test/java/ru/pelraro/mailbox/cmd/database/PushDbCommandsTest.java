/*
 * Inserts three pushes through InsertPushCommand: two for ACCOUNT, and one for OTHER that repeats
 * message id m1. The tests then run the other push commands against those rows. One test pairs
 * newly arrived pushes with stored folders through GroupPushAndFoldersCommand. The other finds and
 * deletes m1's pushes for ACCOUNT and checks that OTHER's copy stays.
 */
package ru.pelraro.mailbox.cmd.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.cmd.DbCommandParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.util.push.Entity;
import ru.pelraro.util.push.NewMailPush;

/**
 * The pushes of a message are found and deleted for the account they came to only; the delete
 * answers with the pushes it removed.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDbCommandsTest {

    private static final String ACCOUNT = "user@example.test";
    private static final String OTHER = "other@example.test";

    /**
     * Returns a new CommandGroupExecutor for both the group and the single-command request,
     * whatever type is asked for.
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
    private Dao<NewMailPush, String> pushes;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        pushes = MailContentProvider.getDao(context, NewMailPush.class);
        // The OTHER push repeats the message and thread ids of ACCOUNT's first push, so only the
        // account tells them apart.
        InsertPushCommand insert = new InsertPushCommand(context, Arrays.asList(
                new NewMailPush(ACCOUNT, "m1", 0L, "t1", "a@example.test", "Hello", 1L),
                new NewMailPush(ACCOUNT, "m2", 0L, "t2", "a@example.test", "Again", 2L),
                new NewMailPush(OTHER, "m1", 0L, "t1", "a@example.test", "Hello", 1L)));
        // The insert finishes before each test reads or deletes pushes.
        insert.execute(NOW).get();
    }

    @Test
    public void pushNamingAnUnknownFolderIsPairedWithNoFolder() throws Exception {
        // Only folder 0 is stored for ACCOUNT, so m3 (folder 0) has a match and m4 (folder 777)
        // has none.
        MailBoxFolder inbox = new MailBoxFolder("Inbox", 0L);
        inbox.setAccountName(ACCOUNT);
        MailContentProvider.<MailBoxFolder, Integer>getDao(context, MailBoxFolder.class).create(inbox);
        List<NewMailPush> arrived = Arrays.asList(
                new NewMailPush(ACCOUNT, "m3", 0L, "t3", "a@example.test", "Known", 3L),
                new NewMailPush(ACCOUNT, "m4", 777L, "t4", "a@example.test", "New folder", 4L));

        AsyncDbHandler.CommonResponse<MailBoxFolder, Long> grouped = new GroupPushAndFoldersCommand(context,
                new GroupPushAndFoldersCommand.Params(arrived, ACCOUNT)).execute(NOW).get();

        @SuppressWarnings("unchecked")
        List<Entity.FolderAndPush> pairs = (List<Entity.FolderAndPush>) grouped.getObj();
        assertEquals(0L, pairs.get(0).getFolder().getId().longValue());
        // No folder 777 exists, so m4 is still paired, but with a null folder.
        assertNull(pairs.get(1).getFolder());
    }

    @Test
    public void pushesOfAMessageGoForItsAccountOnly() throws Exception {
        // Looks up the pushes with message id m1 for ACCOUNT.
        @SuppressWarnings("unchecked")
        AsyncDbHandler.CommonResponse<NewMailPush, String> found = new GetPushDbCommandByMessageId<>(context,
                new GetPushDbCommandByMessageId.MessageParams(ACCOUNT, "m1"), new DbCommandParams<NewMailPush, String>())
                .execute(NOW).get();
        // One match, although two stored pushes have message id m1.
        assertEquals(1, found.getList().size());

        AsyncDbHandler.CommonResponse<NewMailPush, String> deleted = new DeletePushCmd(context,
                new DeletePushCmd.DeletePushParams("m1", ACCOUNT)).execute(NOW).get();

        // The delete's count and list both describe the single removed push, and that push belongs
        // to ACCOUNT.
        assertEquals(1, deleted.getCount());
        assertEquals(ACCOUNT, deleted.getList().get(0).getProfileId());
        List<NewMailPush> left = pushes.queryForAll();
        // 3 - 1 = 2 pushes remain: m2 of ACCOUNT and m1 of OTHER.
        assertEquals(2, left.size());
        assertEquals(1, pushes.queryForEq(NewMailPush.COL_NAME_PROFILE_ID, OTHER).size());
    }
}
