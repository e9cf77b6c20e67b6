/*
 * Robolectric tests, with native graphics, of the screen that the drawer's settings entry keyed
 * name_and_avatar opens, for an account signed in on a freshly started stub server. The name tests
 * click the first-name field, type into the dialog it shows, press its positive button and then
 * read the server's copy of the account. The photo tests write a 400 by 200 PNG to the cache, pick
 * it through the avatar's source dialog and a faked file-browser result, and open the crop screen
 * from the intent it was started with. They press done, pass the crop screen's result back, and
 * decode the avatar bytes the server stored.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;

import ru.pelraro.ui.CropAvatarActivity;

import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account's photo, from the settings' "name and photo": an image picked in the files is
 * cropped to a square on the crop screen and that square reaches the server. The account's name, from the settings' "name and photo": a new first name typed in its dialog
 * reaches the server; a name the validator refuses does not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountAvatarAndNameActivityTest {

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        SignedInApp.signIn(app, server, "user@example.test", "secret");
    }

    @After
    public void stop() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    private Activity open() throws Exception {
        return FromDrawer.entry(app, "name_and_avatar");
    }

    /**
     * Searches depth-first for the first EditText in the tree, which is how the dialog's input is
     * reached; returns null when there is none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void typeFirstName(Activity screen, String name) {
        screen.findViewById(R.id.first_name).performClick();
        // Runs the posted main-thread work so the name dialog is already shown when ShadowDialog
        // is asked for it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the positive button's handling, and any request it starts, has run before
        // the caller checks.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewFirstNameReachesTheServer() throws Exception {
        Activity screen = open();
        assertTrue(screen instanceof AccountAvatarAndNameActivity);

        typeFirstName(screen, "Anna");

        // The edit reaches the server asynchronously, so the server's stored first name is polled
        // until it equals the typed one.
        assertTrue(SignedInApp.waitFor(() -> "Anna".equals(server.mailbox().account("user@example.test").firstName)));
    }

    @Test
    public void aNameTheValidatorRefusesIsNotSent() throws Exception {
        Activity screen = open();

        typeFirstName(screen, "Ann4");

        // A refused name leaves the dialog open, sends no edit request and keeps the stored first
        // name empty.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(server.lastRequest("/api/v1/user/edit"));
        assertEquals("", server.mailbox().account("user@example.test").firstName);
    }

    /** A picture as a file a gallery holds: wider than high, its left half red, its right half blue. */
    private File picture() throws Exception {
        // The picture is 400 by 200 with the colour split at x = 200, so a centred 200 by 200
        // square spans x 100 to 300 and is red on its left half and blue on its right.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, x < 200 ? Color.RED : Color.BLUE);
            }
        }
        File file = new File(app.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Taps the avatar, chooses the files as its source and picks the file there; the crop screen
     * that opens then (its intent is the one started for the crop's result).
     */
    private Intent pickPhoto(Activity screen, File file) throws Exception {
        // Both storage permissions are granted before the avatar is tapped, so the pick runs with
        // them held.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.avatar).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The source dialog may be either the support AlertDialog or the platform one; both expose
        // their rows as a ListView.
        ListView sources = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        // Every row whose adapter item is the gallery action is clicked. Its view is built through
        // the adapter without a recycled view, because performItemClick takes a view.
        for (int i = 0; i < sources.getAdapter().getCount(); i++) {
            View row = sources.getAdapter().getView(i, null, sources);
            if (sources.getAdapter().getItem(i) == ChoosePhotoActions.GALLERY) {
                sources.performItemClick(row, i, sources.getAdapter().getItemId(i));
            }
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent browser = startedForResult(screen, ru.pelraro.ui.MailFileBrowserActivity.class);
        HashSet<String> picked = new HashSet<>();
        picked.add(file.getPath());
        // Fakes the file browser's answer: RESULT_OK with the picked path in a HashSet under
        // EXT_FILE_SET, after which the crop screen is expected to be started.
        shadowOf(screen).receiveResult(browser, Activity.RESULT_OK, new Intent().putExtra("EXT_FILE_SET", picked));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return startedForResult(screen, CropAvatarActivity.class);
    }

    /** The last screen the activity started (for a result), which must be of the class. */
    private static Intent startedForResult(Activity activity, Class<? extends Activity> cls) throws InterruptedException {
        // A one-element array lets the lambda keep the latest intent. Each poll drains every
        // intent started since the last one, so only the most recent counts.
        Intent[] last = new Intent[1];
        SignedInApp.waitFor(() -> {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                last[0] = next;
            }
            return last[0] != null && cls.getName().equals(last[0].getComponent().getClassName());
        });
        // The result of waitFor is not checked, so the condition is asserted again here, with the
        // intent in the failure message.
        assertTrue(String.valueOf(last[0]), last[0] != null && cls.getName().equals(last[0].getComponent().getClassName()));
        return last[0];
    }

    /** Presses "Done" on the crop screen and hands its answer back to the screen that asked for it. */
    private void cropAndReturn(Activity screen, Intent cropIntent, Activity crop) throws Exception {
        View done = crop.findViewById(R.id.crop_done);
        // Done is polled until it is enabled, and only then clicked.
        assertTrue(SignedInApp.waitFor(done::isEnabled));
        done.performClick();
        assertTrue(SignedInApp.waitFor(crop::isFinishing));
        // The crop screen's result code and intent are handed to the asking screen under the same
        // intent that started the crop screen, as the system does when an activity started for a
        // result finishes.
        shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** The avatar the server holds now, once it has one. */
    private Bitmap avatarOnServer() throws Exception {
        // The upload is asynchronous, so the server's avatar bytes are polled until present and
        // then decoded into a bitmap.
        assertTrue(SignedInApp.waitFor(() -> server.mailbox().account("user@example.test").avatar != null));
        byte[] sent = server.mailbox().account("user@example.test").avatar;
        return BitmapFactory.decodeByteArray(sent, 0, sent.length);
    }

    private static boolean red(int color) {
        // The thresholds leave room for scaling and encoding to shift colours: red means a red
        // channel above 200 and a blue channel below 60, and blue() is the mirror of this.
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    private static boolean blue(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 60;
    }

    @Test
    public void aPickedPhotoIsCroppedToASquareThatReachesTheServer() throws Exception {
        Activity screen = open();
        Intent cropIntent = pickPhoto(screen, picture());
        Activity crop = SignedInApp.open(CropAvatarActivity.class, cropIntent);

        cropAndReturn(screen, cropIntent, crop);

        // the square in the middle of the picture: its left half red, its right half blue
        Bitmap avatar = avatarOnServer();
        // With a centre crop of the 400 by 200 picture, avatar x 40 is picture x 140, which is
        // red, and avatar x 160 is picture x 260, which is blue.
        assertEquals(200, avatar.getWidth());
        assertEquals(200, avatar.getHeight());
        assertTrue(red(avatar.getPixel(40, 100)));
        assertTrue(blue(avatar.getPixel(160, 100)));
    }

    @Test
    public void theSquareGoesWhereTheUserMovesThePicture() throws Exception {
        Activity screen = open();
        Intent cropIntent = pickPhoto(screen, picture());
        Activity crop = SignedInApp.open(CropAvatarActivity.class, cropIntent);
        View cropView = crop.findViewById(R.id.crop_view);
        assertTrue(SignedInApp.waitFor(crop.findViewById(R.id.crop_done)::isEnabled));

        // the finger drags the picture to the right as far as it goes: the frame ends on its left end
        long time = android.os.SystemClock.uptimeMillis();
        float y = cropView.getHeight() / 2f;
        cropView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
        cropView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_MOVE, cropView.getWidth() - 10, y, 0));
        cropView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 60, android.view.MotionEvent.ACTION_UP, cropView.getWidth() - 10, y, 0));
        cropAndReturn(screen, cropIntent, crop);

        Bitmap avatar = avatarOnServer();
        // Only squareness is checked here; with the frame at the picture's left end, both x 10 and
        // width minus 10 fall in the red half, below picture x 200.
        assertEquals(avatar.getWidth(), avatar.getHeight());
        assertTrue(red(avatar.getPixel(10, 100)));
        assertTrue(red(avatar.getPixel(avatar.getWidth() - 10, 100)));
    }

    @Test
    public void aPictureTooSmallForAnAvatarIsRefusedAndNothingIsSent() throws Exception {
        Activity screen = open();
        // A blank 60 by 60 bitmap is written as the pick, and the crop screen is expected to
        // refuse it.
        Bitmap small = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        File file = new File(app.getCacheDir(), "small.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            small.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent cropIntent = pickPhoto(screen, file);
        Activity crop = SignedInApp.open(CropAvatarActivity.class, cropIntent);

        // The refusal finishes the crop screen as cancelled and shows the too-small toast;
        // afterwards the server holds neither an avatar request nor a stored avatar.
        assertTrue(SignedInApp.waitFor(crop::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertEquals(app.getString(R.string.avatar_error_photo_too_small), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("/api/v1/user/avatar"));
        assertNull(server.mailbox().account("user@example.test").avatar);
    }
}
