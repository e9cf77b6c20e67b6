/*
 * Checks PermissionAccess against permissions granted on Robolectric's shadow application, and
 * Permission's request state on a real activity. The check fails with exactly the permissions not
 * yet granted and passes once they are. After a permission has been asked for through
 * permissionsToNames, it counts as no longer requestable.
 */
package ru.pelraro.mailbox.content;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionAccessTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void refusesWithTheDeniedPermissionsAndPassesOnceGranted() throws Exception {
        // Only contacts is granted, so storage stays denied.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PermissionAccess access = new PermissionAccess(app, Arrays.asList(Permission.READ_CONTACTS, Permission.WRITE_EXTERNAL_STORAGE));
        try {
            access.checkAccess();
            fail("storage is not granted");
        } catch (PermissionAccess.PermissionException e) {
            // The exception lists only the denied permissions.
            assertEquals(Collections.singletonList(Permission.WRITE_EXTERNAL_STORAGE), e.getDeniedPermissions());
        }

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same access object now passes, so each call reads the current grants.
        access.checkAccess();
    }

    @Test
    public void aDeniedPermissionCannotBeRequestedOnlyAfterItWasAskedFor() {
        // setup takes the activity through its full start, so it is ready to request permissions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(Permission.READ_CONTACTS.cannotBeRequested(activity));
        // Before anything is asked, the permission can still be requested and should be.
        assertTrue(Permission.READ_CONTACTS.shouldBeRequested(activity));

        // Besides mapping to manifest names, this call is what changes the two checks below, as
        // the assertions after it expect.
        String[] names = Permission.permissionsToNames(activity, Collections.singletonList(Permission.READ_CONTACTS));

        assertEquals(Manifest.permission.READ_CONTACTS, names[0]);
        assertTrue(Permission.READ_CONTACTS.cannotBeRequested(activity));
        assertFalse(Permission.READ_CONTACTS.shouldBeRequested(activity));
    }
}
