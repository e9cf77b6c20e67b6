package ru.pelraro.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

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
        storage.mkdirs();
        File report = new File(storage, "report.pdf");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write(new byte[]{1, 2, 3});
        }

        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent().putExtra("extra_only_folder", false)).setup().visible().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.file_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0);
        row.performClick();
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
        assertEquals(1, list.getAdapter().getItemCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(storage.getAbsolutePath(),
                shadowOf(activity).getResultIntent().getStringExtra("EXT_FOLDER_FOR_SAVE"));
    }
}
