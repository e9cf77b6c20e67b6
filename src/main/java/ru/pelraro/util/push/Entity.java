package ru.pelraro.util.push;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * What a new-mail push is matched with in the database.
 */
public final class Entity {

    private Entity() {
    }

    /**
     * A push and the stored folder it names, or null for a folder not known here yet.
     */
    public static class FolderAndPush {
        private final MailBoxFolder mFolder;
        private final NewMailPush mPush;

        public FolderAndPush(@Nullable MailBoxFolder folder, NewMailPush push) {
            mFolder = folder;
            mPush = push;
        }

        @Nullable
        public MailBoxFolder getFolder() {
            return mFolder;
        }

        public NewMailPush getPush() {
            return mPush;
        }
    }
}
