/*
 * Serializable recipe for building an editor over a fixed set of ids and folder ids. Each subclass
 * gets an editor from the data manager's thread or mail manager and passes it the ids. It then
 * adds one folder access check per folder id and wraps the result in a CompositeEditor, which may
 * also hold an editor for injected meta threads. The same ids also drive the address-book sender
 * check, the test of whether a viewed header is among those edited, and the entity kind the
 * factory reports.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.CompositeEditor;

public abstract class EditorFactory implements Serializable {
    private static final long serialVersionUID = 1640778388611706416L;

    private final String[] mIds;
    private final long[] mFolders;

    @NonNull
    private List<MetaThread> mMetaThreadsInjection = Collections.emptyList();

    protected EditorFactory(String[] ids, long[] folders) {
        // Only ids are checked here. An empty array is allowed and makes configureCompositeEditor
        // leave out the id editor.
        if (ids == null) {
            throw new IllegalArgumentException("Empty ids");
        }
        mIds = ids;
        mFolders = folders;
    }

    public void setMetaThreadsInjection(@NonNull List<MetaThread> metaThreadsInjection) {
        this.mMetaThreadsInjection = metaThreadsInjection;
    }

    public String[] getIds() {
        // Returns a copy so callers cannot change the factory's ids; each call allocates a new
        // array.
        return Arrays.copyOf(mIds, mIds.length);
    }

    public long[] getFolders() {
        return Arrays.copyOf(mFolders, mFolders.length);
    }

    @Keep
    public int getCount() {
        return mIds.length;
    }

    public boolean hasMetaThreads() {
        return !mMetaThreadsInjection.isEmpty();
    }

    public abstract Editor<? extends Editor<?>> edit(CommonDataManager dataManager);

    public abstract void checkSpamSenderInAddressbook(CommonDataManager dataManager, AccessCallBackHolder holder, CommandCompleteListener listener, CheckSenderInAddressBookCompleteDialog.ProgressHandler progressHandler) throws AccessibilityException;

    public abstract boolean isHeaderEdited(MailViewFragment.HeaderInfo headerInfo);

    /**
     * Example: folders {3, 7} add withFolderAccessCheck(3) and then withFolderAccessCheck(7); an
     * empty array adds no checks.
     */
    protected void configureAccessChecks(Editor<? extends Editor<?>> editor) {
        long[] folders = getFolders();
        for (long folderId : folders) {
            editor.withFolderAccessCheck(folderId);
        }
    }

    /**
     * Example: ids {"a"} with no meta threads give a composite that holds only the id editor. No
     * ids plus two meta threads give one that holds only the meta-thread editor, and both empty
     * give an empty composite.
     */
    protected Editor<? extends Editor<?>> configureCompositeEditor(Editor<? extends Editor<?>> editor, CommonDataManager dataManager) {
        CompositeEditor compositeEditor = new CompositeEditor(dataManager.getApplicationContext(), dataManager);
        if (mIds.length > 0) {
            compositeEditor.addEditor(editor);
        }
        if (!mMetaThreadsInjection.isEmpty()) {
            compositeEditor.addEditor(dataManager.getMetaThreadManager().edit(mMetaThreadsInjection));
        }
        return compositeEditor;
    }

    public abstract EntityAction.Entity getEntity();

    /**
     * Builds thread editors. The constructor without folders passes an empty array, so no folder
     * access checks are added.
     */
    public static class ThreadEditorFactory extends EditorFactory {
        private static final long serialVersionUID = 5777938110892858123L;

        public ThreadEditorFactory(String[] ids, long[] folders) {
            super(ids, folders);
        }

        public ThreadEditorFactory(String[] ids) {
            super(ids, new long[0]);
        }

        @Override
        public Editor<? extends Editor<?>> edit(CommonDataManager dataManager) {
            Editor<? extends Editor<?>> threadEditor = dataManager.getThreadManager().edit(getIds());
            configureAccessChecks(threadEditor);
            return configureCompositeEditor(threadEditor, dataManager);
        }

        @Override
        public void checkSpamSenderInAddressbook(CommonDataManager dataManager, AccessCallBackHolder holder, CommandCompleteListener listener, CheckSenderInAddressBookCompleteDialog.ProgressHandler progressHandler) throws AccessibilityException {
            dataManager.checkThreadsSenderInAddressbook(holder, listener, progressHandler, getIds());
        }

        @Override
        public boolean isHeaderEdited(MailViewFragment.HeaderInfo headerInfo) {
            // Matches on the header's thread id; each call copies the ids and scans them linearly.
            return Arrays.asList(getIds()).contains(headerInfo.getThreadId());
        }

        @Override
        public EntityAction.Entity getEntity() {
            return EntityAction.Entity.THREAD;
        }
    }

    /**
     * Follows the thread factory's flow but goes through the mail manager; the single-id
     * constructor wraps one id in an array.
     */
    public static class MailsEditorFactory extends EditorFactory {
        private static final long serialVersionUID = -622402455529740785L;

        public MailsEditorFactory(String id) {
            super(new String[]{id}, new long[0]);
        }

        public MailsEditorFactory(String[] ids, long[] folders) {
            super(ids, folders);
        }

        public MailsEditorFactory(String[] ids) {
            super(ids, new long[0]);
        }

        @Override
        public Editor<? extends Editor<?>> edit(CommonDataManager dataManager) {
            Editor<? extends Editor<?>> threadEditor = dataManager.getMailManager().edit(getIds());
            configureAccessChecks(threadEditor);
            return configureCompositeEditor(threadEditor, dataManager);
        }

        @Override
        public void checkSpamSenderInAddressbook(CommonDataManager dataManager, AccessCallBackHolder holder, CommandCompleteListener listener, CheckSenderInAddressBookCompleteDialog.ProgressHandler progressHandler) throws AccessibilityException {
            dataManager.checkMailsSenderInAddressbook(holder, listener, progressHandler, getIds());
        }

        @Override
        public boolean isHeaderEdited(MailViewFragment.HeaderInfo headerInfo) {
            // Matches on the header's mail message id rather than its thread id.
            return Arrays.asList(getIds()).contains(headerInfo.getMailMessageId());
        }

        @Override
        public EntityAction.Entity getEntity() {
            return EntityAction.Entity.MAIL;
        }
    }
}
