/*
 * Binds ProfileSharingService in-process and calls getUserProfiles as different callers, checking
 * who gets the signed-in profile. setUp signs in, waits for the app's sync to store the profile,
 * and then adds an extra asset path holding friendly_apps.json, which lists one package with the
 * SHA-256 digest of FRIEND_KEY. callAs installs a package with a given signature, maps CALLER_UID
 * to its name and makes binder calls appear to come from that uid. The tests then vary the package
 * name and signature. tearDown resets the shadow binder so the calling uid does not carry over to
 * the next test.
 */
package ru.pelraro.mailapp.service.profilesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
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

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.database.GetUserProfileDataCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.writemail.SignedInApp;

/**
 * The profile sharing service a sibling app binds to; its caller's name and signature decide
 * whether it gets the signed-in profiles. The shipped friendly_apps.json lists no app, so these
 * tests lay their own friendly_apps.json over the app's assets, listing one app of their own.
 * The profiles come from the server through MailboxProfileSyncCmd, which the app runs itself once
 * the signed-in account is stored; setUp only waits for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ProfileSharingServiceTest {

    private static final String LOGIN = "user@example.test";
    /**
     * The uid the package manager maps to the caller's name; any uid works as long as callAs and
     * the service's lookup agree on it.
     */
    private static final int CALLER_UID = 12345;
    /**
     * The signature the overlay lists by digest; callers signed with any other bytes are refused.
     */
    private static final Signature FRIEND_KEY = new Signature(new byte[]{5, 6, 7, 8});

    private Application app;
    private MailServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(app);
        // firstName is set on the server so the profile the service returns shows that it came
        // from the server's data.
        server.addAccount(LOGIN, "secret").firstName = "Ann";
        SignedInApp.signIn(app, server, LOGIN, "secret");
        // the app's own profile sync, started by the sign-in
        for (long end = System.currentTimeMillis() + 30_000; ((AsyncDbHandler.CommonResponse<?, ?>) new GetUserProfileDataCommand(app)
                .execute(RequestArbiter.from(app)).get()).getList().isEmpty(); SignedInApp.idle()) {
            // Each round asks the database for stored profiles through GetUserProfileDataCommand
            // and idles in between; after thirty seconds with an empty list the test fails.
            assertTrue("no profile stored by the app's sync", System.currentTimeMillis() < end);
        }
        // signum 1 makes the bytes a positive number, and %064X pads the hex to 64 uppercase
        // digits, keeping any leading zeros that BigInteger.toString would drop.
        String digest = String.format("%064X", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(FRIEND_KEY.toByteArray())));
        // A zip with assets/friendly_apps.json inside is laid out the way an asset path expects.
        File overlay = File.createTempFile("friendly_apps", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(overlay))) {
            zip.putNextEntry(new ZipEntry("assets/friendly_apps.json"));
            zip.write(("[{\"package\": \"org.example.friend\", \"sha256\": \"" + digest + "\"}]").getBytes("UTF-8"));
        }
        // addAssetPath is not public API, so it is called by reflection; the app's AssetManager
        // then also reads this zip's friendly_apps.json.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), overlay.getPath());
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
        // Clears the calling uid set by callAs, which would otherwise be in force in the next
        // test.
        ShadowBinder.reset();
    }

    private IProfileSharingService bind() {
        Intent intent = new Intent().setComponent(new ComponentName(app, ProfileSharingService.class));
        // Fails early if the service is not declared in the manifest, before onBind is called
        // directly.
        assertTrue(app.getPackageManager().resolveService(intent, 0) != null);
        IBinder binder = Robolectric.buildService(ProfileSharingService.class, intent).create().get().onBind(intent);
        return IProfileSharingService.Stub.asInterface(binder);
    }

    /**
     * The package is installed with a single signature; the service then goes from the calling uid
     * to the package name and from that to the signatures.
     */
    private void callAs(String packageName, Signature signature) {
        PackageInfo caller = new PackageInfo();
        caller.packageName = packageName;
        caller.signatures = new Signature[]{signature};
        shadowOf(app.getPackageManager()).installPackage(caller);
        shadowOf(app.getPackageManager()).setNameForUid(CALLER_UID, packageName);
        ShadowBinder.setCallingUid(CALLER_UID);
    }

    @Test
    public void aListedCallerGetsTheSignedInProfile() throws Exception {
        callAs("org.example.friend", FRIEND_KEY);

        List<UserProfileData> profiles = bind().getUserProfiles();

        // Exactly one profile, the signed-in account's, with the first name the server holds.
        assertEquals(String.valueOf(profiles), 1, profiles.size());
        assertEquals(LOGIN, profiles.get(0).getEmail());
        assertEquals("Ann", profiles.get(0).getFirstName());
    }

    @Test
    public void aCallerWhoseSignatureIsNotListedGetsNoProfiles() throws Exception {
        // Listed name but wrong key, then listed key under an unlisted name: both get an empty
        // list, so the name and the signature must both match.
        callAs("org.example.friend", new Signature(new byte[]{1, 2, 3, 4}));
        assertTrue(bind().getUserProfiles().isEmpty());

        callAs("org.example.sibling", FRIEND_KEY);
        assertTrue(bind().getUserProfiles().isEmpty());
    }

    @Test
    public void aCallerThatIsNotInstalledGetsNoProfiles() throws Exception {
        // The uid maps to a name with no installed package; the service returns an empty list
        // rather than failing the call.
        shadowOf(app.getPackageManager()).setNameForUid(CALLER_UID, "org.example.gone");
        ShadowBinder.setCallingUid(CALLER_UID);

        assertTrue(bind().getUserProfiles().isEmpty());
    }
}
