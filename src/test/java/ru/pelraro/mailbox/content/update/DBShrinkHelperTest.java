/*
 * Checks DBShrinkHelper on a database filled by fill(): 50 messages written and deleted, then one
 * unread message and one inbox folder. A shrink that may go on reports SHRUNK and a newly opened
 * helper finds the rows and the unique constraint; one whose go-on check says no reports
 * INTERRUPTED and leaves the rows.
 */
package ru.pelraro.mailbox.content.update;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.SqliteHelper;

@RunWith(RobolectricTestRunner.class)
public class DBShrinkHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Leaves exactly one message, "kept", and one folder with id 0, all for the same account.
     */
    private SqliteHelper fill() throws Exception {
        SqliteHelper helper = new SqliteHelper(context);
        Dao<MailBoxFolder, Integer> folders = helper.getDao(MailBoxFolder.class);
        Dao<MailMessage, Integer> messages = helper.getDao(MailMessage.class);
        MailBoxFolder inbox = new MailBoxFolder("Inbox", 0L);
        inbox.setAccountName("me@example.org");
        folders.create(inbox);
        for (int i = 0; i < 50; i++) {
            MailMessage message = new MailMessage();
            message.setId("m" + i);
            message.setAccountName("me@example.org");
            message.setSubject("Subject " + i);
            // Each message gets a distinct date from its index, 0 to 49 ms.
            message.setDate(new Date(i));
            messages.create(message);
        }
        // removed rows leave free pages that the shrink drops
        messages.deleteBuilder().delete();
        MailMessage kept = new MailMessage();
        kept.setId("kept");
        kept.setAccountName("me@example.org");
        // Unread is stored in the "is_new" column, which the test queries after the shrink.
        kept.setUnread(true);
        messages.create(kept);
        return helper;
    }

    @Test
    public void shrinkKeepsEveryRowAndTheSchema() throws Exception {
        SqliteHelper helper = fill();
        DBShrinkHelper.ShrinkResult result = new DBShrinkHelper(context, new TransferImpl(SqliteHelper.getEntities()))
                .shrink(helper, () -> true);
        assertEquals(DBShrinkHelper.ShrinkResult.SHRUNK, result);

        // A new helper, so the rows are read from the database file as the shrink left it.
        SqliteHelper reopened = new SqliteHelper(context);
        Dao<MailMessage, Integer> messages = reopened.getDao(MailMessage.class);
        assertEquals(1, messages.queryBuilder().where().eq("is_new", true).countOf());
        assertEquals("kept", messages.queryForAll().get(0).getId());
        // The folder's id 0 is checked through the "_id" column.
        assertEquals(1, reopened.getDao(MailBoxFolder.class).queryBuilder().where().eq("_id", 0L).countOf());
        // the unique (server id, account) pair survived the copy
        MailMessage duplicate = new MailMessage();
        duplicate.setId("kept");
        duplicate.setAccountName("me@example.org");
        try {
            // Same server id and account as "kept"; the insert must throw, or the unique pair was
            // lost in the copy.
            messages.create(duplicate);
            throw new AssertionError("the copy lost the unique columns");
        } catch (java.sql.SQLException expected) {
            // expected
        }
        // Closed so the next test's helper does not find this one still open.
        reopened.close();
    }

    @Test
    public void stoppedShrinkLeavesTheDatabase() throws Exception {
        SqliteHelper helper = fill();
        DBShrinkHelper.ShrinkResult result = new DBShrinkHelper(context, new TransferImpl(SqliteHelper.getEntities()))
                .shrink(helper, () -> false);
        assertEquals(DBShrinkHelper.ShrinkResult.INTERRUPTED, result);
        // Read through the same helper: the one message is still there.
        assertEquals(1, helper.getDao(MailMessage.class).countOf());
        helper.close();
    }
}
