package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.AccessibilityException;

/**
 * The folder an action needs is not known (yet), so its access cannot be checked.
 */
public class FolderResolveException extends AccessibilityException {

    private static final long serialVersionUID = -6329563020116432145L;

    private final long mFolderId;

    public FolderResolveException(long folderId) {
        super("Cannot resolve folder " + folderId);
        mFolderId = folderId;
    }

    public long getFolderId() {
        return mFolderId;
    }
}
