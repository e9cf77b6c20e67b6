/*
 * Runs the folder read and clear commands against a Robolectric database seeded by setUp with
 * three folders of ACCOUNT and one of OTHER, and checks that each command's result keeps to
 * ACCOUNT. Commands run through the NOW context, which gives every command a new
 * CommandGroupExecutor.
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

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Folder reads keep to the account asked for; clearing the mail of an account keeps the others'.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderCommandsTest {

    private static final String ACCOUNT = "user@example.test";
    private static final String OTHER = "other@example.test";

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
    private Dao<MailBoxFolder, Integer> folders;

    @Before
    public void setUp() throws SQLException {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        folders = MailContentProvider.getDao(context, MailBoxFolder.class);
        // Seeds Inbox (index 1, access type 1), Secret (index 2, access 0) and Sent (index 0,
        // access 0) for ACCOUNT, and one folder with access 0 for OTHER.
        folder(ACCOUNT, 0, "Inbox", 1, 1);
        folder(ACCOUNT, 7, "Secret", 2, 0);
        folder(ACCOUNT, 500000, "Sent", 0, 0);
        folder(OTHER, 3, "Other inbox", 0, 0);
    }

    @Test
    public void accessAllowedFolderIsAnOpenFolderOfTheAccount() throws Exception {
        AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> open =
                new GetAnyAccessAllowedFolderCommand(context, ACCOUNT).execute(NOW).get();
        MailBoxFolder folder = open.getObj();
        assertEquals(ACCOUNT, folder.getAccountName());
        // Only Secret and Sent qualify here: they belong to ACCOUNT and have access type 0, while
        // OTHER's folder, also 0, must not be returned.
        assertEquals(0, folder.getAccessType());

        // Gives every folder of ACCOUNT access type 1, leaving only OTHER's folder at 0, so no
        // folder of ACCOUNT qualifies and the result object is null.
        folders.updateRaw("UPDATE `folder` SET `access_type` = 1 WHERE `account` = ?", ACCOUNT);
        AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> none =
                new GetAnyAccessAllowedFolderCommand(context, ACCOUNT).execute(NOW).get();
        assertNull(none.getObj());
    }

    @Test
    public void orderedFoldersFollowTheirIndex() throws Exception {
        AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> ordered =
                new LoadFolderOrdered(context, ACCOUNT, MailBoxFolder.COL_NAME_INDEX).execute(NOW).get();
        assertEquals(3, ordered.getList().size());
        assertEquals("Sent", ordered.getList().get(0).getName());
        assertEquals("Inbox", ordered.getList().get(1).getName());
        assertEquals("Secret", ordered.getList().get(2).getName());
    }

    @Test
    public void clearingTheMailOfAnAccountKeepsTheOthers() throws Exception {
        Dao<MailMessage, Integer> messages = MailContentProvider.getMailsDao(context);
        message(messages, ACCOUNT, "101");
        message(messages, OTHER, "102");

        AsyncDbHandler.CommonResponse<MailMessage, Integer> cleared =
                new ClearMailContentCmd(context, ACCOUNT).execute(NOW).get();

        // 4 equals ACCOUNT's three folders plus its one message.
        assertEquals(4, cleared.getCount());
        assertEquals(1, folders.countOf());
        // OTHER's folder and message 102 survive the clear.
        assertEquals(OTHER, folders.queryForAll().get(0).getAccountName());
        assertEquals("102", messages.queryForAll().get(0).getId());
    }

    /**
     * Stores a folder; id goes to the constructor, index sets its place in the ordered read and
     * accessType is what the access-allowed read filters on.
     */
    private void folder(String account, long id, String name, int index, int accessType) throws SQLException {
        MailBoxFolder folder = new MailBoxFolder(name, id);
        folder.setAccountName(account);
        folder.setIndex(index);
        folder.setAccessType(accessType);
        folders.create(folder);
    }

    private static void message(Dao<MailMessage, Integer> messages, String account, String id) throws SQLException {
        MailMessage message = new MailMessage();
        message.setId(id);
        message.setAccountName(account);
        messages.create(message);
    }
}
