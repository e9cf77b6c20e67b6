package ru.pelraro.mailapp.service.profilesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsListener;
import ru.pelraro.analytics.UseCase;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.cmd.database.InsertUserProfileDataCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.utils.Locator;

/**
 * Another app asking for the signed-in profiles gets none unless it is on the trusted list, and
 * the refusal is reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProfileSharingServiceTest.SharingApplication.class)
public class ProfileSharingServiceTest {

    private static final String CALLER = "com.example.reader";

    public static class SharingApplication extends Application implements Locator.Host {

        final List<Map<String, String>> events = new ArrayList<>();
        private final Locator locator = new Locator();

        @Override
        public void onCreate() {
            super.onCreate();
            locator.register(AnalyticsListener.class, new AnalyticsListener() {
                @Override
                public void trackEvent(String name, Map<String, String> params) {
                    if ("Profile_Share_Event".equals(name)) {
                        events.add(params);
                    }
                }

                @Override
                public void trackExtendedEvent(String name, Map<String, String> params) {
                }

                @Override
                public void trackScreen(String name, Map<String, String> params) {
                }

                @Override
                public void trackStage(UseCase useCase, String key) {
                }

                @Override
                public void onStart(Context context) {
                }

                @Override
                public void onStop(Context context) {
                }
            });
        }

        @Override
        public Locator getLocator() {
            return locator;
        }
    }

    private static final CommandContext NOW = new CommandContext() {
        @Override
        public CommandExecutor getCommandGroupExecutor() {
            return new CommandGroupExecutor();
        }

        @Override
        public CommandExecutor getSingleCommandExecutor(String type) {
            return new CommandGroupExecutor();
        }
    };

    private SharingApplication app;

    @Before
    public void setUp() throws Exception {
        app = (SharingApplication) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        new InsertUserProfileDataCommand(app, new UserProfileData("1", "ann@example.test", "Ann", "Smith", null, null))
                .execute(NOW).get();
        PackageInfo caller = new PackageInfo();
        caller.packageName = CALLER;
        caller.signatures = new Signature[]{new Signature("30820102")};
        shadowOf(app.getPackageManager()).installPackage(caller);
        shadowOf(app.getPackageManager()).setNameForUid(Binder.getCallingUid(), CALLER);
    }

    @Test
    public void untrustedAppGetsNoProfiles() throws Exception {
        ProfileSharingService service = Robolectric.buildService(ProfileSharingService.class).create().get();
        IProfileSharingService sharing = IProfileSharingService.Stub.asInterface(service.onBind(new Intent()));

        assertTrue(sharing.getUserProfiles().isEmpty());
        assertEquals(1, app.events.size());
        assertEquals("Error_Invalid_Certificate", app.events.get(0).get("result"));
        assertEquals(CALLER, app.events.get(0).get("package"));
    }
}
