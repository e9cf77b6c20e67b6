/*
 * Answers the compose web view client's content-id lookups by scanning the editor's attachments
 * afresh on each call, so attachments added or removed later are seen on the next lookup.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.content.MailAttacheEntry;

/**
 * Finds the inline attachments of a reopened message among the attachments being edited.
 */
public class AttachmentsEditorItem implements CompositeCommand.Item {

    private final AttachmentsEditor editor;

    public AttachmentsEditorItem(AttachmentsEditor editor) {
        this.editor = editor;
    }

    @Override
    public String getInlineAttachUri(String cid) {
        // The first entry whose cid matches wins; an entry with a null cid never matches, since
        // cid is the receiver of equals.
        for (MailAttacheEntry entry : editor.getAttachments()) {
            if (cid.equals(entry.getCid())) {
                return entry.getUri();
            }
        }
        // A null answer makes the web view client fall back to its default loading.
        return null;
    }
}
