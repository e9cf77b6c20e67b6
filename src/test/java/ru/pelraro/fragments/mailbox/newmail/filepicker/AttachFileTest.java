/*
 * Attaches files to a new mail through the app's picker and checks what the stub mail server
 * receives. setUp signs LOGIN in and grants storage permissions. Test files are written to
 * external storage, and a fake media provider lists photos for the gallery and for the picker's
 * thumbnail strip. openPicker opens the compose screen and taps a picker entry. The file browser
 * or gallery that entry starts for result is then built, a row is tapped, its save action is
 * selected and its result is handed back to the compose screen. awaitSentAttachment then starts
 * SendMailService by hand and polls LOGIN's sent folder for the single attachment.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.writemail.SignedInApp;
import ru.pelraro.ui.writemail.WriteActivity;

/**
 * Attaching a file: the compose screen's attach button opens the picker, its "select file" entry
 * the file browser; the file picked there is attached, and sent, it reaches the server with its
 * bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class AttachFileTest {

    private static final String LOGIN = "user@example.test";

    private MailServer server;
    private Application app;
    private Activity mailList;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        server.addAccount(LOGIN, "secret");
        mailList = SignedInApp.signIn(app, server, LOGIN, "secret");
        // Granted after sign-in and before any test writes to or reads from external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void pickedFileReachesTheServer() throws Exception {
        // Arbitrary content; the server must receive exactly these five bytes under the file's
        // name.
        byte[] bytes = {7, 1, 2, 3, 5};
        writeFile("report.pdf", bytes);
        WriteActivity compose = openPicker(R.string.mapp_attach_select_file);

        // The picker entry starts the browser for a result; the test takes that intent and builds
        // the browser itself.
        Intent browse = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(MailFileBrowserActivity.class.getName(), browse.getComponent().getClassName());
        MailFileBrowserActivity browser = Robolectric.buildActivity(MailFileBrowserActivity.class, browse).setup().visible().get();
        RecyclerView files = browser.findViewById(R.id.file_list);
        // A RecyclerView creates its rows only on layout, so it is measured and laid out to 1000
        // by 2000 pixels before rows are searched.
        files.measure(0, 0);
        files.layout(0, 0, 1000, 2000);
        rowWithText(files, "report.pdf").performClick();
        // Selecting the save action by hand makes the browser set its result. The shadow then
        // delivers it to the compose screen under the request started with browse.
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(compose).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertSentWithAttachment(compose, "report.pdf", bytes);
    }

    @Test
    public void galleryPhotoReachesTheServer() throws Exception {
        // Arbitrary bytes, compared exactly after the round trip; the name given below is what
        // must reach the server.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 9, 9};
        WriteActivity compose = pickInGallery(writeFile("beach.jpg", bytes));
        assertSentWithAttachment(compose, "beach.jpg", bytes);
    }

    @Test
    public void photoTappedInThePickersStripReachesTheServer() throws Exception {
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 7, 7};
        // The fake media store lists this photo, so the picker's strip has an item to show.
        registerMedia(writeFile("cat.jpg", bytes));
        WriteActivity compose = Robolectric.buildActivity(WriteActivity.class, SignedInApp.newMail(mailList)).setup().get();
        SignedInApp.idle();
        ((CompoundLetterView) compose.findViewById(R.id.to)).getAutoCompleteView().setText("friend@example.test");
        ((EditText) compose.findViewById(R.id.subject)).setText("Report");
        compose.findViewById(R.id.add_attach_btn).performClick();
        SignedInApp.idle();
        FilePickerFragment picker = (FilePickerFragment) compose.getSupportFragmentManager().findFragmentByTag("PICKER_DIALOG");
        RecyclerView strip = picker.getView().findViewById(R.id.thumbnails_list);
        // The strip fills in after the picker opens. The loop waits up to 30 seconds for at least
        // one item, then the strip is laid out so the first item has a view to click.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && strip.getAdapter().getItemCount() == 0; ) {
            Thread.sleep(50);
            SignedInApp.idle();
        }
        strip.measure(0, 0);
        strip.layout(0, 0, 2000, 400);
        strip.getChildAt(0).performClick();
        SignedInApp.idle();
        // Tapping a thumbnail selects it, and the attach button then attaches the selection.
        picker.getView().findViewById(R.id.attach_btn).performClick();
        SignedInApp.idle();
        assertSentWithAttachment(compose, "cat.jpg", bytes);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aLargePhotoGoesOutAtTheSizeChosen() throws Exception {
        // A 2400 by 1600 photo makes sending ask for a size. Halving the longer side gives 1200,
        // then 600, then 300, so 600 is the one nearest above 480, as asserted at the end.
        Bitmap photo = Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        WriteActivity compose = pickInGallery(writeFile("big.jpg", jpeg.toByteArray()));

        // With this photo, sending first shows a size dialog, which is polled for up to 30 seconds
        // under its tag.
        shadowOf(compose).clickMenuItem(R.id.toolbar_action_send);
        android.support.v4.app.DialogFragment sizes = null;
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && sizes == null; ) {
            Thread.sleep(50);
            SignedInApp.idle();
            sizes = (android.support.v4.app.DialogFragment) compose.getSupportFragmentManager().findFragmentByTag("compress_dialog");
        }
        assertNotNull("a large photo asks for the size to send it at", sizes);
        android.widget.ListView options = ((android.support.v7.app.AlertDialog) sizes.getDialog()).getListView();
        int small = -1;
        // Finds the option whose adapter item is the SMALL scale constant, compared by identity.
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (options.getAdapter().getItem(i) == ru.pelraro.mailbox.cmd.CalcImageAttachSizes.ScaleSize.SMALL) {
                small = i;
            }
        }
        // Clicks the option with the view the adapter builds for that position, as a tap on the
        // list would.
        options.performItemClick(options.getAdapter().getView(small, null, options), small, small);
        Mailbox.Attachment sent = awaitSentAttachment();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the dimensions of the bytes the server got, without decoding any pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(sent.data, 0, sent.data.length, bounds);
        // decoded at the sample size that brings the longer side nearest above the small size (480)
        assertEquals(600, Math.max(bounds.outWidth, bounds.outHeight));
    }

    /** The system's media store, as it lists the photo on the storage. */
    private static void registerMedia(File photo) {
        // Registered under the "media" authority. The query ignores its URI, selection and order,
        // so every query there gets this one row for the photo.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new FilledProvider() {
            @Override
            public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
                // The cursor holds only the requested columns. RowBuilder.add with a column name
                // skips columns outside the projection, so one row serves any query.
                android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
                // bucket_id is the hash of the parent directory's path, so photos in the same
                // directory share a bucket.
                cursor.newRow().add("_id", 1L).add("_data", photo.getAbsolutePath()).add("media_type", 1)
                        .add("_display_name", photo.getName()).add("date_modified", photo.lastModified() / 1000)
                        .add("_size", photo.length()).add("bucket_id", (long) photo.getParent().hashCode())
                        .add("bucket_display_name", "Camera");
                return cursor;
            }
        });
    }

    /** A new mail with the photo picked in the gallery (the picker's Photo or video entry). */
    private WriteActivity pickInGallery(File photo) throws Exception {
        registerMedia(photo);
        WriteActivity compose = openPicker(R.string.mapp_attach_select_image);

        Intent browse = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(MediaBrowserActivity.class.getName(), browse.getComponent().getClassName());
        MediaBrowserActivity gallery = Robolectric.buildActivity(MediaBrowserActivity.class, browse).setup().visible().get();
        RecyclerView grid = gallery.findViewById(R.id.gallery);
        // Waits up to 30 seconds for the gallery grid to list the photo, then lays the grid out
        // and taps its first cell.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && grid.getAdapter().getItemCount() == 0; ) {
            Thread.sleep(50);
            SignedInApp.idle();
        }
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        grid.getChildAt(0).performClick();
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Hands the gallery's result to the compose screen, then idles before returning it.
        shadowOf(compose).receiveResult(browse, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        SignedInApp.idle();
        return compose;
    }

    /** A content provider that answers only queries. */
    private abstract static class FilledProvider extends android.content.ContentProvider {
        /**
         * Every method except query is fixed: creation succeeds, getType and insert return null,
         * and delete and update report 0 rows.
         */
        public boolean onCreate() { return true; }
        public String getType(android.net.Uri uri) { return null; }
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    private static File writeFile(String name, byte[] bytes) throws java.io.IOException {
        // Writes into the external storage directory, creating it if needed; an existing file with
        // the same name is overwritten.
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        File file = new File(storage, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** A new mail addressed and titled, its attach button pressed and the picker's entry tapped. */
    private WriteActivity openPicker(int entry) {
        WriteActivity compose = Robolectric.buildActivity(WriteActivity.class, SignedInApp.newMail(mailList)).setup().get();
        SignedInApp.idle();
        ((CompoundLetterView) compose.findViewById(R.id.to)).getAutoCompleteView().setText("friend@example.test");
        ((EditText) compose.findViewById(R.id.subject)).setText("Report");
        compose.findViewById(R.id.add_attach_btn).performClick();
        SignedInApp.idle();

        FilePickerFragment picker = (FilePickerFragment) compose.getSupportFragmentManager().findFragmentByTag("PICKER_DIALOG");
        assertNotNull("the attach button opens the picker", picker);
        // Picker entries are rows of a RecyclerView, laid out by hand and matched by the entry's
        // string resource.
        RecyclerView actions = picker.getView().findViewById(R.id.actions_list);
        actions.measure(0, 0);
        actions.layout(0, 0, 1000, 2000);
        rowWithText(actions, compose.getString(entry)).performClick();
        SignedInApp.idle();
        return compose;
    }

    private void assertSentWithAttachment(WriteActivity compose, String name, byte[] bytes) throws Exception {
        SignedInApp.idle();
        // Idles, presses send, then checks that the single attachment kept its name and every
        // byte.
        shadowOf(compose).clickMenuItem(R.id.toolbar_action_send);
        Mailbox.Attachment sent = awaitSentAttachment();
        assertEquals(name, sent.name);
        assertArrayEquals(bytes, sent.data);
    }

    /** Runs the send the compose screen queued; the one attachment of the mail the server got. */
    private Mailbox.Attachment awaitSentAttachment() throws Exception {
        Intent send = SignedInApp.awaitStartedService(app, SendMailService.class);
        assertNotNull(send);
        Robolectric.buildService(SendMailService.class, send).create().startCommand(0, 1);
        // LOGIN's sent folder starts empty and is polled every 50 ms for up to a minute.
        List<Mailbox.Message> sent = server.mailbox().account(LOGIN).sent();
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && sent.isEmpty(); ) {
            Thread.sleep(50);
            SignedInApp.idle();
            sent = server.mailbox().account(LOGIN).sent();
        }
        // Fails unless there is exactly one sent mail carrying exactly one attachment.
        assertEquals(1, sent.size());
        assertEquals(1, sent.get(0).attachments.size());
        return sent.get(0).attachments.get(0);
    }

    private static View rowWithText(RecyclerView list, String text) {
        // Only rows the list has already laid out are searched; an AssertionError is thrown when
        // none shows the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (contains(row, text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean contains(View view, String text) {
        // Matches the whole text by equality, not as a substring, through any depth of child
        // views.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (contains(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
