/*
 * Checks the path filter of AndroidDirectoryRepository. A path into the app's data directory is
 * ignored, whether it is written directly or reached through parent steps. A file under the
 * external files directory is not ignored, and an added excluded path stops being ignored.
 */
package ru.pelraro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Files shared into the app from other apps are refused when they point into the app's own
 * data, however the path is written.
 */
@RunWith(RobolectricTestRunner.class)
public class AppComponentTest {

    @Test
    public void sharedPathsIntoAppDataAreIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppComponent component = new AndroidDirectoryRepository(app);
        // The parent of the files directory is the data directory that the ignored paths below are
        // built under.
        File dataDir = app.getFilesDir().getParentFile();
        File shared = new File(app.getExternalFilesDir(null), "photo.jpg");

        assertTrue(component.isIgnoredPath(new File(dataDir, "databases/mail.db").getPath()));
        // The path climbs out of the external files directory with five parent steps, then
        // re-enters the data directory by its canonical path. The written string therefore starts
        // outside the data directory.
        assertTrue(component.isIgnoredPath(shared.getParent() + "/../../../../.." + dataDir.getCanonicalPath() + "/shared_prefs/x.xml"));
        assertFalse(component.isIgnoredPath(shared.getPath()));

        component.addExcludedPath(new File(dataDir, "files/export.zip").getPath());
        assertFalse(component.isIgnoredPath(new File(dataDir, "files/export.zip").getPath()));
    }
}
