package ru.pelraro.mailapp.service.profilesharing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;

import com.my.mail.PlatformAccountManagerShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;

import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.writemail.SignedInApp;

/**
 * J64: the profile sharing service a sibling app binds to; its caller's signature decides whether
 * it gets the signed-in profiles, and no listed signature means nobody does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ProfileSharingServiceTest {

    private static final String LOGIN = "user@example.test";
    private static final int CALLER_UID = 12345;

    private Application app;
    private MailServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(app);
        server.addAccount(LOGIN, "secret");
        SignedInApp.signIn(app, server, LOGIN, "secret");
    }

    @After
    public void tearDown() {
        server.stop();
        ShadowBinder.reset();
    }

    private IProfileSharingService bind() {
        Intent intent = new Intent().setComponent(new ComponentName(app, ProfileSharingService.class));
        assertTrue(app.getPackageManager().resolveService(intent, 0) != null);
        IBinder binder = Robolectric.buildService(ProfileSharingService.class, intent).create().get().onBind(intent);
        return IProfileSharingService.Stub.asInterface(binder);
    }

    @Test
    public void aCallerWhoseSignatureIsNotListedGetsNoProfiles() throws Exception {
        PackageInfo caller = new PackageInfo();
        caller.packageName = "org.example.sibling";
        caller.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        shadowOf(app.getPackageManager()).installPackage(caller);
        shadowOf(app.getPackageManager()).setNameForUid(CALLER_UID, "org.example.sibling");
        ShadowBinder.setCallingUid(CALLER_UID);

        List<UserProfileData> profiles = bind().getUserProfiles();

        assertTrue(String.valueOf(profiles), profiles.isEmpty());
    }

    @Test
    public void aCallerThatIsNotInstalledGetsNoProfiles() throws Exception {
        shadowOf(app.getPackageManager()).setNameForUid(CALLER_UID, "org.example.gone");
        ShadowBinder.setCallingUid(CALLER_UID);

        assertTrue(bind().getUserProfiles().isEmpty());
    }
}
