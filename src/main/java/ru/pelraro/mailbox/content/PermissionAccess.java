package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Passes when every one of the given permissions is granted.
 */
public class PermissionAccess extends ContextualAccess {

    private final Context mContext;
    private final List<Permission> mPermissions;

    public PermissionAccess(Context context, List<Permission> permissions) {
        super(null);
        mContext = context;
        mPermissions = permissions;
    }

    @Override
    public void checkAccess() throws PermissionException {
        // no parent access (see the constructor): only the permissions are checked
        List<Permission> denied = getDeniedVitalPermissions(mContext, mPermissions);
        if (!denied.isEmpty()) {
            throw new PermissionException(denied);
        }
    }

    /**
     * The permissions of the list that are not granted, in list order; none for a null list.
     */
    public static List<Permission> getDeniedVitalPermissions(Context context, List<Permission> permissions) {
        List<Permission> denied = new ArrayList<>();
        if (permissions != null) {
            for (Permission permission : permissions) {
                if (!permission.isGranted(context)) {
                    denied.add(permission);
                }
            }
        }
        return denied;
    }

    public static class PermissionException extends AccessibilityException {

        private static final long serialVersionUID = -8411873301562734390L;

        private final List<Permission> mDeniedPermissions;

        public PermissionException(List<Permission> deniedPermissions) {
            super("Permissions denied: " + deniedPermissions);
            mDeniedPermissions = Collections.unmodifiableList(new ArrayList<>(deniedPermissions));
        }

        public List<Permission> getDeniedPermissions() {
            return mDeniedPermissions;
        }
    }

    /**
     * Remembers which permissions the app has asked for, since the system's rationale flag alone
     * cannot tell "never asked" from "denied for good".
     */
    public static class History {

        private static final String PREFS = "permission_access_history";

        private final SharedPreferences mPreferences;

        public History(Context context) {
            mPreferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        public void onRequested(Permission permission) {
            mPreferences.edit().putBoolean(permission.name(), true).apply();
        }

        public boolean wasRequested(Permission permission) {
            return mPreferences.getBoolean(permission.name(), false);
        }
    }
}
