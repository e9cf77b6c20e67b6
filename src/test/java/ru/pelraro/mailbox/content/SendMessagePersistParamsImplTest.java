/*
 * Checks how a queued message's parameters carry an attachment from another app: saved from an
 * editor state, its persist info still holds the original content uri, and once that info is
 * pointed at a file uri, the editor rebuilt from the parameters offers a single local attachment
 * with the plain file path and the original name.
 */
package ru.pelraro.mailbox.content;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.pelraro.fragments.adapter.AttachmentsEditor;

@RunWith(RobolectricTestRunner.class)
public class SendMessagePersistParamsImplTest {

    @Test
    public void editorOfAQueuedMessageTakesACopiedFileFromItsCopy() {
        AttachmentsEditor editor = new AttachmentsEditor();
        // Added as a remote entry with another app's content uri as its source.
        editor.add(new MailAttacheEntryRemote(3, "a.txt", "content://other.app/a"));
        SendMessagePersistParamsImpl params = SendMessagePersistParamsImpl.createInstance();
        params.saveAttachmentsEditorState(editor.getState());

        AttachPersistInfo info = params.getAttachInfos().iterator().next();
        assertEquals("content://other.app/a", info.getFilePath());
        // A file uri under the app's data, set as the attachment's copy.
        info.setUri("file:///data/attach/a.txt");

        List<MailAttacheEntry> attachments = params.createAttachmentsEditor().getAttachments();
        assertEquals(1, attachments.size());
        MailAttacheEntry sent = attachments.get(0);
        // The entry's source type changes to LOCAL because its uri now names a file.
        assertEquals(MailAttacheEntry.SourceType.LOCAL, sent.getSourceType());
        assertEquals("/data/attach/a.txt", sent.getFilePath());
        assertEquals("a.txt", sent.getFullName());
    }
}
