/*
 * Runs a fragment event only once write access to external storage is granted. The base access
 * does only the permission check, so a subclass calls super.access first and then does its own
 * work.
 */
package ru.pelraro.fragments.mailbox;

import android.support.v4.app.Fragment;

import java.util.Collections;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;

/**
 * A fragment event that needs the storage permission; subclasses do their work after calling
 * {@code super.access(holder)}.
 */
public abstract class PermissionCheckEvent<T extends Fragment> extends FragmentAccessEvent<T> {

    private static final long serialVersionUID = -4075323003935693544L;

    protected PermissionCheckEvent(T fragment) {
        super(fragment);
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        // The check runs against the application context, which getAppContextOrThrow supplies.
        // Only the single storage permission is asked for.
        new PermissionAccess(getAppContextOrThrow(), Collections.singletonList(Permission.WRITE_EXTERNAL_STORAGE)).checkAccess();
    }
}
