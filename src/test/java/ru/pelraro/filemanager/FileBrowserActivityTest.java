/*
 * Starts FileBrowserActivity under Robolectric on the emulated external storage, in file mode or
 * folder mode as extra_only_folder selects. It drives the activity through its RecyclerView rows,
 * the back key, the action bar's folder spinner and the save menu item. The result that save sets
 * is read from the activity's shadow: EXT_FILE_SET holds the chosen file paths, and
 * EXT_FOLDER_FOR_SAVE holds the folder shown. Other tests cover path error events, the spinner's
 * path entries, and reopening from saved state after the storage has changed.
 */
package ru.pelraro.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.my.mail.SignedInApp;

/**
 * The file browser as the attach action opens it: the storage's files are listed, a tapped file
 * is selected, and saving returns the selected paths; in folder mode (where attachments are saved
 * to) only folders are listed and saving returns the folder shown.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

    @Test
    public void aTappedFileIsReturnedOnSave() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // The emulated storage folder may not exist yet, so it is created before a file is written
        // into it.
        storage.mkdirs();
        File report = new File(storage, "report.pdf");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write(new byte[]{1, 2, 3});
        }

        // visible() attaches the window, so the list can be measured and its rows clicked.
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent().putExtra("extra_only_folder", false)).setup().visible().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.file_list);
        // Robolectric does not lay the list out by itself; without measure and layout it has no
        // child views, and getChildAt would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The first row is expected to be report.pdf, the one file written above.
        View row = list.getChildAt(0);
        row.performClick();
        // In file mode, save returns the selected paths and finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<String> files = shadowOf(activity).getResultIntent().getStringArrayListExtra("EXT_FILE_SET");
        assertEquals(1, files.size());
        assertEquals(report.getAbsolutePath(), files.get(0));
    }

    @Test
    public void folderModeListsOnlyFoldersAndReturnsTheOpenedOne() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File downloads = new File(storage, "Downloads");
        downloads.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(storage, "notes.txt"))) {
            out.write(new byte[]{1});
        }

        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent().putExtra("extra_only_folder", true)).setup().visible().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.file_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The storage holds Downloads and notes.txt; folder mode lists only the folder, hence one
        // row.
        assertEquals(1, list.getAdapter().getItemCount());

        // Nothing was opened, so the folder shown and returned is the storage itself.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(storage.getAbsolutePath(),
                shadowOf(activity).getResultIntent().getStringExtra("EXT_FOLDER_FOR_SAVE"));
    }

    @Test
    public void foldersOpenedBelowTheStorageAreNoParsingError() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "Photos/Trip").mkdirs();
        // Records the events with this name that are sent while the test runs; none may appear.
        List<Map<String, String>> errors = SignedInApp.recordEvents(RuntimeEnvironment.getApplication(),
                "FileBrowser_Path_Parsing_Error");
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent().putExtra("extra_only_folder", true)).setup().visible().get();

        openFolder(activity, "Photos");
        openFolder(activity, "Trip");

        // The second-level folder's full path, storage/Photos/Trip, must come back whole.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Photos/Trip").getAbsolutePath(), savedFolder(activity));
        assertEquals(String.valueOf(errors), 0, errors.size());
    }

    @Test
    public void aFolderOfAStorageGoneWhileTheBrowserWasAwayReopensAtTheTop() throws Exception {
        File card = new File(Environment.getExternalStorageDirectory(), "Card");
        card.mkdirs();
        Intent intent = new Intent().putExtra("extra_only_folder", true);
        ActivityController<FileBrowserActivity> controller = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().visible();
        openFolder(controller.get(), "Card");
        Bundle state = new Bundle();
        // Saves the state with Card open and destroys the activity, as when the app is sent away.
        controller.pause().saveInstanceState(state).stop().destroy();
        // the storage is unmounted and another one is the device's storage now
        card.delete();
        // Card's grandparent is the directory holding the storage, so the new storage is a sibling
        // of the old one.
        File other = new File(card.getParentFile().getParentFile(), "other-storage");
        other.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(other.toPath());

        // Recreated from the saved state, which still names a folder under the old storage.
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup(state).visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The removed folder is not restored; the browser shows the top of the new storage.
        assertEquals(other.getAbsolutePath(), savedFolder(activity));
    }

    @Test
    public void theFolderSpinnerOffersThePathOfTheFolderShown() throws Exception {
        File trip = new File(Environment.getExternalStorageDirectory(), "Photos/Trip");
        trip.mkdirs();
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent().putExtra("extra_only_folder", true)).setup().visible().get();
        Spinner spinner = (Spinner) activity.getSupportActionBar().getCustomView().findViewById(R.id.filemanager_folder_spinner);

        openFolder(activity, "Photos");
        openFolder(activity, "Trip");
        // There is one entry per level from the storage down to Trip: the storage, Photos and
        // Trip.
        assertEquals(3, spinner.getCount());
        assertEquals("Trip", spinner.getSelectedItem());

        // Back climbs one level and drops the last spinner entry.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, spinner.getCount());
        assertEquals("Photos", spinner.getSelectedItem());
        assertEquals(trip.getParent(), savedFolder(activity));

        // Choosing the first entry goes to the top of the storage and leaves a single entry.
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, spinner.getCount());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), savedFolder(activity));
    }

    /** Taps the folder's row in the list shown. */
    private static void openFolder(FileBrowserActivity activity, String name) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.file_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Only rows laid out in the 1000 by 2000 area are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i).findViewById(ru.filemanager.res.Ids.folder_name);
            if (row != null && name.contentEquals(row.getText())) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no shown row has that name.
        throw new AssertionError("no folder " + name);
    }

    /** The folder the browser returns on save in folder mode. */
    private static String savedFolder(FileBrowserActivity activity) {
        // Each call sets the result anew, so it reports the folder shown at that moment; the tests
        // keep using the activity after calling it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        return shadowOf(activity).getResultIntent().getStringExtra("EXT_FOLDER_FOR_SAVE");
    }
}
