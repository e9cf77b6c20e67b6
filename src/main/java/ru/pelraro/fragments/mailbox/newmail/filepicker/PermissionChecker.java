package ru.pelraro.fragments.mailbox.newmail.filepicker;

import ru.pelraro.mailbox.content.Permission;

/**
 * Asks for a permission the file picker needs and tells whether the user refused it for good.
 */
public interface PermissionChecker {

    void requestPermission(Permission permission);

    boolean isPermissionDenied(Permission permission);
}
