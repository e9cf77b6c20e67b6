package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceActivity;

import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.Test;

import ru.pelraro.ui.SlideStackActivity;

/**
 * Folder settings have no IMAP branch: folders are created, renamed and deleted only for HTTP
 * accounts (the folder list settings need the HTTP transport), so the settings of a user with only an IMAP
 * account, opened from the mail list, offer no folder list settings (nor filters).
 */
public class ImapFolderSettingsFromStartTest extends ImapFromStart {

    @Test
    public void theSettingsOfferNoFolderEditingForAnImapAccount() throws Exception {
        SlideStackActivity list = (SlideStackActivity) signIn();
        SignedInApp.awaitShown(list, "Lunch on Friday");

        list.findViewById(R.id.open_settings_screen_btn).performClick();
        PreferenceActivity settings = (PreferenceActivity) SignedInApp.next(list);
        assertTrue(settings.findPreference("folders") != null);
        assertFalse(settings.findPreference("folders").isEnabled());
        assertFalse(settings.findPreference("filters").isEnabled());
    }
}
