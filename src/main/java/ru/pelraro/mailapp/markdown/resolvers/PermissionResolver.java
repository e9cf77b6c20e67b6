/*
 * Answers "/has_permission/<name>" with whether that permission is granted, as a boolean variable.
 * The regex accepts only storage, contacts and fingerprint. toPath gives the reverse mapping, from
 * a Permission to its path.
 */
package ru.pelraro.mailapp.markdown.resolvers;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.mailapp.markdown.variable.BooleanVariable;
import ru.pelraro.mailapp.markdown.variable.Variable;
import ru.pelraro.mailbox.content.Permission;

public class PermissionResolver extends BaseResolver {

    public PermissionResolver(Context context) {
        super("/has_permission/(storage|contacts|fingerprint)", context);
    }

    @Nullable
    @Override
    protected Variable resolveMatch(Matcher matcher) {

        // Group 1 can only be one of the three names in the regex, so the default branch below is
        // not reached through resolve. Because find is unanchored, "/has_permission/storagex"
        // still matches and yields "storage".
        Permission permission = parsePermission(matcher.group(1));
        return new BooleanVariable(permission.isGranted(getContext()));
    }

    private Permission parsePermission(String permission) {
        switch (permission) {
            case "storage":
                return Permission.WRITE_EXTERNAL_STORAGE;
            case "contacts":
                return Permission.READ_CONTACTS;
            case "fingerprint":
                return Permission.USE_FINGERPRINT;
            default:
                throw new IllegalArgumentException("wrong perm" + permission);
        }
    }

    /**
     * Builds the path string that this resolver recognises for a given Permission. A permission
     * outside the three mapped ones throws IllegalStateException.
     */
    public static String toPath(Permission permission) {
        switch (permission) {
            case READ_CONTACTS:
                return "/has_permission/contacts";
            case USE_FINGERPRINT:
                return "/has_permission/fingerprint";
            case WRITE_EXTERNAL_STORAGE:
                return "/has_permission/storage";
            default:
                throw new IllegalStateException("wring perm" + permission);
        }
    }
}
