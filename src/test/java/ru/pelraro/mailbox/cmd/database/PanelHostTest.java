/*
 * Stores one message content with a subject and an HTML body. It then loads that content back
 * through PanelHost, giving it a column list and one body field, and checks which values arrive.
 */
package ru.pelraro.mailbox.cmd.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * A message content loads with the header columns asked for, unknown ones left out, and with
 * the body handed to its field.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelHostTest {

    @Test
    public void loadsTheAskedColumnsAndTheBody() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        Dao<MailMessageContent, Integer> dao = MailContentProvider.getDao(context, MailMessageContent.class);
        MailMessageContent stored = new MailMessageContent();
        stored.setId("11");
        stored.setAccount("user@example.test");
        stored.setSubject("Hello");
        stored.setBodyHTML("<p>Hi</p>");
        dao.create(stored);

        // Names the body column and says how its value is written onto the content object.
        // PanelHost uses this field to fill the body.
        PanelHost.ContentField<MailMessageContent> html = new PanelHost.ContentField<MailMessageContent>() {
            @Override
            public String getColumnName() {
                return MailMessageContent.COL_NAME_BODY_HTML;
            }

            @Override
            public void setToContent(MailMessageContent content, String value) {
                content.setBodyHTML(value);
            }
        };
        // Asks for _id, account and is_unreaded but not the subject, and the where clause picks
        // the row with id 11.
        MailMessageContent loaded = new PanelHost<>(dao, MailMessageContent.TABLE_NAME, Collections.singletonList(html),
                Arrays.asList("_id", "account", "is_unreaded"), dao.queryBuilder().where().eq("_id", "11")).load();

        assertEquals("11", loaded.getId());
        // The subject stays null because its column is not in the list, even though the stored row
        // has "Hello".
        assertNull(loaded.getSubject());
        // The body arrives through the ContentField's setToContent.
        assertEquals("<p>Hi</p>", loaded.getBodyHTML());
    }
}
