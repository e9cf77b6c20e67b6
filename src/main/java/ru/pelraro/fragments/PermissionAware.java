package ru.pelraro.fragments;

import ru.pelraro.mailbox.content.Permission;

/**
 * A fragment told when a permission it waits for is granted or denied.
 */
public interface PermissionAware {

    void onPermissionGranted(Permission permission);

    void onPermissionDenied(Permission permission);
}
