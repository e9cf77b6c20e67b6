package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.SyncResult;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.sync.OfflineSyncAdapter;
import ru.pelraro.util.push.PushMessagingService;

/**
 * Signed in from the app's start, the app registers its notification settings and stores the
 * notification groups the server answers with; the social networks switch turned off on its
 * screen (settings, notifications, "notify about", social networks) reaches the server with the
 * account's next offline sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class SocialPushSwitchTest {

    private static final String OFFLINE = "com.my.mailbox.offline";

    private SignedInApp signedIn;

    @Before
    public void setUp() throws Exception {
        signedIn = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        signedIn.stop();
    }

    private String lastSentFilters() {
        MailServer.Request request = signedIn.server.lastRequest("/api/v1/push/settings");
        return request == null || !request.params.containsKey("filters") ? null : String.join(",", request.params.get("filters"));
    }

    private long storedGroups() {
        try {
            return MailContentProvider.getDataBaseHelper(signedIn.app, MailContentProvider.AUTHORITY)
                    .getDao(PushGroupFilterEntity.class).countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen the preference with the key leads to. */
    private Activity follow(PreferenceActivity screen, String key) throws Exception {
        Preference preference = screen.findPreference(key);
        Intent intent = preference.getIntent();
        if (intent == null) {
            SignedInApp.tapPreference(screen, key);
            intent = shadowOf(signedIn.app).getNextStartedActivity();
        }
        return SignedInApp.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    @Test
    public void theSocialNetworksSwitchTurnedOffReachesTheServer() throws Exception {
        // the push service issued the device its token, as the push SDK does
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("device-token-1");
        signedIn.signIn();
        // the app registered its settings; the server's answer names its groups, which are stored
        assertTrue(SignedInApp.await(() -> "social:true,newsletters:true,promotions:true".equals(lastSentFilters())));
        assertTrue(SignedInApp.await(() -> storedGroups() == 3));

        SettingsActivity settings = SignedInApp.open(SettingsActivity.class, new Intent(signedIn.app, SettingsActivity.class));
        PreferenceActivity push = (PreferenceActivity) follow(settings, "push");
        PreferenceActivity groups = (PreferenceActivity) follow(push, "push_filtration_screen");
        SocialPushFilterActivity socials = (SocialPushFilterActivity) follow(groups, "push_filter_social");
        socials.findViewById(R.id.switch_layout).performClick();
        assertTrue(SignedInApp.describe(socials).contains(socials.getString(R.string.switch_compat_label_off)));

        // the change waits for the account's offline sync, which the system then runs
        Account account = new Account(SignedInApp.LOGIN, "com.my.mail");
        assertTrue(SignedInApp.await(() -> ShadowContentResolver.getStatus(account, OFFLINE) != null
                && ShadowContentResolver.getStatus(account, OFFLINE).syncRequests > 0));
        new OfflineSyncAdapter(signedIn.app, true).onPerformSync(account,
                ShadowContentResolver.getStatus(account, OFFLINE).syncExtras, OFFLINE, null, new SyncResult());

        assertTrue(String.valueOf(lastSentFilters()), SignedInApp.await(
                () -> "social:false,newsletters:true,promotions:true".equals(lastSentFilters())));
        assertEquals("social:false,newsletters:true,promotions:true",
                signedIn.server.mailbox().account(SignedInApp.LOGIN).pushSettings().get("filters"));
    }
}
