/*
 * Checks how the attachments editor settles a draft's entries against the server's attachment
 * list, and how an editor built from another's state judges later changes. The first test wraps a
 * server attachment as a virtual entry beside a local file before handing over the server list;
 * the second test edits only the restored copy.
 */
package ru.pelraro.fragments.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsEditorTest {

    /**
     * Builds a server attachment with the name, byte length and file id that the assertions below
     * rely on.
     */
    private static Attach serverAttach(String name, long size, String fileId) {
        Attach attach = new Attach();
        attach.setAttachName(name);
        attach.setAttachBodyLength(size);
        attach.setFileId(fileId);
        return attach;
    }

    @Test
    public void uploadsOnlyWhatTheServerLacksAndRemovesWhatTheUserDropped() {
        Attach forwarded = serverAttach("report.pdf", 2048, "f1");
        Attach dropped = serverAttach("old.txt", 10, "f2");
        AttachmentsEditor editor = new AttachmentsEditor();
        MailAttacheEntry photo = new MailAttacheEntryLocalFile(500, "photo.jpg", "/sdcard/photo.jpg", "file:///sdcard/photo.jpg", null);
        editor.addAttachments(Arrays.<MailAttacheEntry>asList(new MailAttacheEntryVirtual(forwarded), photo));

        // The server list holds the forwarded file plus one the editor no longer has, so that
        // second file must come back as a removal by its file id, f2.
        editor.setServerAttachments(Arrays.asList(forwarded, dropped));

        assertEquals(Collections.singletonList(photo), editor.getAttachmentsToUpload());
        assertEquals(Collections.singletonList("f2"), editor.getAttachmentsToRemove());
        // 2548 is the forwarded 2048 plus the photo's 500; the dropped file's 10 is not counted.
        assertEquals(2548, editor.calculateSize(editor.getAttachments()));
    }

    @Test
    public void changesAreCountedAgainstTheStateTheEditorWasMadeFrom() {
        MailAttacheEntry photo = new MailAttacheEntryLocalFile(500, "photo.jpg", "/sdcard/photo.jpg", "file:///sdcard/photo.jpg", null);
        AttachmentsEditor original = new AttachmentsEditor();
        original.add(photo);
        AttachmentsEditor restored = new AttachmentsEditor(original.getState());
        assertFalse(restored.isModified());

        restored.removeAttachment(photo);

        assertTrue(restored.isModified());
        assertTrue(restored.isEmpty());
        // The original still holds its one new entry, so removing the photo from the restored
        // editor leaves the original's list untouched.
        assertEquals(1, original.getNewAttachments().size());
    }
}
