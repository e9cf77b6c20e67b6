package ru.pelraro.fragments.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolderEntry;

/**
 * The folders a move can go to: the drawer's folder rows, without the given folders (the folder
 * the items are in, and folders nothing can be moved to).
 */
public class FolderSelectAdapter extends MailFoldersAdapter2 {

    private final List<Long> hiddenFolderIds;

    public FolderSelectAdapter(Context context, List<Long> hiddenFolderIds, ChangeListener changeListener) {
        super(context, null, changeListener);
        this.hiddenFolderIds = new ArrayList<>(hiddenFolderIds);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setEntries(List items) {
        List<MailBoxFolderEntry> shown = new ArrayList<>();
        for (Object item : items) {
            MailBoxFolderEntry folder = (MailBoxFolderEntry) item;
            if (!hiddenFolderIds.contains(folder.getId())) {
                shown.add(folder);
            }
        }
        super.setEntries(shown);
    }
}
