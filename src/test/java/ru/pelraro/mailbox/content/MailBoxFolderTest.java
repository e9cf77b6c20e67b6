/*
 * Builds MailBoxFolder objects from JSON arrays of the form [id, name, then optional positional
 * numbers]. It checks MissingFolderChecker on a folder list, system and user folder flags and
 * names, and which folders allow threads. The thread test puts representations from two folders
 * into one MailThread to show that a folder excluded from threads counts as outlaw and does not
 * add to the thread's message count.
 */
package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.MissingFolderChecker;

@RunWith(RobolectricTestRunner.class)
public class MailBoxFolderTest {

    /**
     * Each folder is parsed from one positional JSON array.
     */
    private static MailBoxFolder folder(String json) throws Exception {
        return new MailBoxFolder(new JSONArray(json));
    }

    @Test
    public void serverFolderListNeedsEverySystemFolder() throws Exception {
        // Ids 0, 950, 500000 and 500001 are system folders. 7 is a user folder with extra
        // positional fields.
        List<MailBoxFolder> folders = new ArrayList<>(Arrays.asList(
                folder("[0, \"INBOX\", 10, 2]"),
                folder("[950, \"Spam\"]"),
                folder("[500000, \"Sent\"]"),
                folder("[500001, \"Drafts\"]"),
                folder("[7, \"Private\", 3, 1, 0, 1, 5]")));

        MissingFolderChecker checker = new MissingFolderChecker(folders);
        // Trash (500002) is missing, so the list is incomplete, and the description names that id.
        assertFalse(checker.isComplete());
        assertTrue(checker.describeMissing().contains("500002"));

        folders.add(folder("[500002, \"Trash\"]"));
        // Once Trash is added, a new checker over the same list reports it complete.
        assertTrue(new MissingFolderChecker(folders).isComplete());

        MailBoxFolder inbox = folders.get(0);
        assertTrue(inbox.isSystem());
        // The inbox's fourth element, 2, is its unread count.
        assertEquals(2, inbox.getUnreadMessagesCount());
        MailBoxFolder user = folders.get(4);
        assertFalse(user.isSystem());
        assertTrue(user.isSubFolder());
        assertTrue(user.isAccessRestricted());
        // The index comes from the user folder's seventh element, 5.
        assertEquals(5, user.getIndex());
    }

    @Test
    public void systemFoldersShowLocalNamesAndOthersTheirOwn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A system folder shows the localized name and not the server's "INBOX".
        assertEquals(context.getString(com.my.mail.R.string.folder_name_inbox), folder("[0, \"INBOX\"]").getName(context));
        assertEquals("Private", folder("[7, \"Private\"]").getName(context));
        // The static lookup gives null for a non-system id.
        assertNull(MailBoxFolder.getName(context, 7L));
    }

    @Test
    public void threadsLiveOnlyInFoldersThatShowThreads() {
        assertTrue(MailBoxFolder.isThreadEnabled(MailBoxFolder.FOLDER_ID_INBOX));
        // A user folder such as 7 allows threads.
        assertTrue(MailBoxFolder.isThreadEnabled(7L));
        for (long id : new long[]{MailBoxFolder.FOLDER_ID_DRAFTS, MailBoxFolder.FOLDER_ID_OUTBOX,
                MailBoxFolder.FOLDER_ID_SPAM, MailBoxFolder.FOLDER_ID_TRASH, MailBoxFolder.FOLDER_ID_ARCHIVE, -1L}) {
            // Drafts, outbox, spam, trash, archive and the unknown id -1 do not allow threads.
            assertFalse(MailBoxFolder.isThreadEnabled(id));
        }

        MailThreadRepresentation inInbox = representation(MailBoxFolder.FOLDER_ID_INBOX, 3);
        MailThreadRepresentation inSpam = representation(MailBoxFolder.FOLDER_ID_SPAM, 2);
        assertFalse(inInbox.isOutlawFolder());
        // The spam representation is outlaw because spam does not allow threads.
        assertTrue(inSpam.isOutlawFolder());
        MailThread thread = new MailThread();
        thread.getMailThreadRepresentations().addAll(Arrays.asList(inInbox, inSpam));
        // Inbox has 3 messages and spam 2, yet the count is 3, so the outlaw spam representation
        // is left out.
        assertEquals(3, thread.getActualMessagesCount());
        assertEquals("m3", thread.getLastMessageId(MailBoxFolder.FOLDER_ID_INBOX));
        // Trash has no representation in this thread, so it gives null.
        assertNull(thread.getLastMessageId(MailBoxFolder.FOLDER_ID_TRASH));
    }

    private static MailThreadRepresentation representation(long folderId, int messages) {
        MailThreadRepresentation representation = new MailThreadRepresentation();
        representation.setFolderId(folderId);
        representation.setMessagesCount(messages);
        // Naming the last message after its count, as in "m3", tells the two folders apart.
        representation.setLastMessageId("m" + messages);
        return representation;
    }
}
