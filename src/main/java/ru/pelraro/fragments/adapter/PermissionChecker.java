package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.mailbox.content.Permission;

/**
 * Tells a list whether to offer the row that asks for one permission: only while the permission
 * is missing and the system would still show its request dialog.
 */
public class PermissionChecker {

    private final Context context;
    private final Permission permission;

    public PermissionChecker(Context context, Permission permission) {
        this.context = context;
        this.permission = permission;
    }

    public boolean shouldRequest(Activity activity) {
        return permission.shouldBeRequested(activity);
    }
}
