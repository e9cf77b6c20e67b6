package ru.pelraro.mailbox.content;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.my.mail.R;

import java.util.Collection;
import java.util.Collections;

import ru.pelraro.ui.RequestCode;

/**
 * The runtime permissions the app asks for, with the texts that explain them to the user.
 */
public enum Permission {
    READ_CONTACTS(Manifest.permission.READ_CONTACTS, R.string.permission_contacts_label, R.string.permission_contacts_description),
    WRITE_CONTACTS(Manifest.permission.WRITE_CONTACTS, R.string.permission_contacts_label, R.string.permission_contacts_write_description),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_storage_label, R.string.permission_storage_description),
    USE_FINGERPRINT(Manifest.permission.USE_FINGERPRINT, R.string.permission_fingerprint_label, R.string.permission_fingerprint_description);

    private final String mName;
    private final int mLabel;
    private final int mDescription;

    Permission(String name, int label, int description) {
        mName = name;
        mLabel = label;
        mDescription = description;
    }

    public String getName() {
        return mName;
    }

    public int getPermissionLabel() {
        return mLabel;
    }

    /**
     * A string resource taking the app's name as its argument.
     */
    public int getDescription() {
        return mDescription;
    }

    public boolean isGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, mName) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldShowRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, mName);
    }

    /**
     * True when asking again would show no dialog: the permission was asked for before, is still
     * denied, and the system no longer offers a rationale ("don't ask again").
     */
    public boolean cannotBeRequested(Activity activity) {
        return !isGranted(activity) && new PermissionAccess.History(activity).wasRequested(this)
                && !shouldShowRationale(activity);
    }

    /**
     * True when the permission is missing and a request would still show the system dialog.
     */
    public boolean shouldBeRequested(Activity activity) {
        return !isGranted(activity) && !cannotBeRequested(activity);
    }

    /**
     * Asks the system for this permission; the answer comes to the activity's
     * onRequestPermissionsResult with the request code's id.
     */
    public void request(Activity activity, RequestCode requestCode) {
        ActivityCompat.requestPermissions(activity,
                permissionsToNames(activity, Collections.singletonList(this)), requestCode.id());
    }

    /**
     * The system names to pass to a permission request; the permissions are recorded as asked
     * for.
     */
    public static String[] permissionsToNames(Context context, Collection<Permission> permissions) {
        PermissionAccess.History history = new PermissionAccess.History(context);
        String[] names = new String[permissions.size()];
        int i = 0;
        for (Permission permission : permissions) {
            history.onRequested(permission);
            names[i++] = permission.getName();
        }
        return names;
    }
}
