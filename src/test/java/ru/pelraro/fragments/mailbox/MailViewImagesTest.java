package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Images of a shown mail load as the "show images" setting says, and the mail view's edit mode
 * follows the back press through the image controller.
 */
@RunWith(RobolectricTestRunner.class)
public class MailViewImagesTest {

    private ImageLoadPolicyHolder holderFor(String mode) {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("show_images_settings_pref", mode).commit();
        return new ImageLoadPolicyHolder(prefs, context);
    }

    @Test
    public void imagesFollowTheSetting() {
        assertFalse(holderFor("NEVER").isImagesEnabled());
        assertTrue(holderFor("ALWAYS").isImagesEnabled());
    }

    @Test
    public void backStartsEditModeAndPauseFinishesItOnce() {
        final List<String> calls = new ArrayList<>();
        ModeCallback view = new ModeCallback() {
            @Override
            public void onEditStarted() {
                calls.add("started");
            }

            @Override
            public void onEditFinished() {
                calls.add("finished");
            }

            @Override
            public void onEditAction() {
                calls.add("action");
            }

            @Override
            public void onEditCancel() {
                calls.add("cancel");
            }
        };
        MailViewImagePresenterImpl presenter = new MailViewImagePresenterImpl(holderFor("ALWAYS"), view);
        presenter.attachView();

        // The controller shows nothing of its own, so back is not used by it: edit mode starts.
        assertFalse(presenter.handleBack());
        presenter.pause();
        presenter.pause();
        // A stopped presenter reports back as handled and starts nothing.
        assertTrue(presenter.handleBack());

        List<String> expected = new ArrayList<>();
        expected.add("started");
        expected.add("action");
        expected.add("finished");
        assertEquals(expected, calls);
    }
}
