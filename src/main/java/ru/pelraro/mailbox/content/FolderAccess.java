package ru.pelraro.mailbox.content;

/**
 * Passes unless the folder is password-protected and has not been unlocked in this mailbox.
 * A folder that is not known yet passes: the service refuses it if it must.
 */
public class FolderAccess extends ContextualAccess {

    private final MailboxContext mMailboxContext;
    private final MailBoxFolder mFolder;

    public FolderAccess(MailboxContext mailboxContext, MailBoxFolder folder) {
        super(null);
        mMailboxContext = mailboxContext;
        mFolder = folder;
    }

    @Override
    public void checkAccess() throws FolderAccessException {
        if (mFolder != null && mFolder.isAccessRestricted() && mMailboxContext.getFolderLogin(mFolder.getId()) == null) {
            throw new FolderAccessException(mFolder);
        }
    }

    public static class FolderAccessException extends AccessibilityException {

        private static final long serialVersionUID = -1946460851826349557L;

        private final MailBoxFolder mFolder;

        public FolderAccessException(MailBoxFolder folder) {
            super("Folder is locked: " + folder.getId());
            mFolder = folder;
        }

        public MailBoxFolder getInaccessibleFolder() {
            return mFolder;
        }
    }
}
