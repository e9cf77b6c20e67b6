/*
 * Checks that `SdkAuthActivity`, started with the OAUTH_LOGIN action, finishes with result code 1
 * when it has no calling activity and when the calling package's signature is not trusted. `setUp`
 * routes all command execution through one single-thread executor. This lets a test shut that
 * executor down and await its termination as the point where background work is done. `tearDown`
 * clears the executor provider and stops the thread.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.ExecutorCommandExecutor;

/**
 * Sign-in requests of other apps: only a caller that can be checked, and is signed with a trusted
 * certificate, is offered the accounts; any other gets result code 1 at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkAuthActivityTest {

    private ExecutorService network;

    @Before
    public void setUp() {
        // One thread, so the shutdown and await below cover every command the activity queues.
        network = Executors.newSingleThreadExecutor();
        final CommandExecutor executor = new ExecutorCommandExecutor(network);
        // Both the group executor and the single-command executor return the same executor for any
        // type, so all command work lands on the one thread.
        CommandExecutors.setExecutorProvider(new CommandContext() {
            @Override
            public CommandExecutor getCommandGroupExecutor() {
                return executor;
            }

            @Override
            public CommandExecutor getSingleCommandExecutor(String type) {
                return executor;
            }
        });
    }

    @After
    public void tearDown() {
        // Reset to null so this provider does not stay installed for later tests.
        CommandExecutors.setExecutorProvider(null);
        network.shutdownNow();
    }

    private static Intent loginRequest() {
        return new Intent("ru.pelraro.auth.sdk.OAUTH_LOGIN");
    }

    @Test
    public void aRequestNotStartedForResultIsRefused() {
        // Built without `setCallingActivity`, so the activity sees no caller, as when it is not
        // started for a result.
        SdkAuthActivity activity = Robolectric.buildActivity(SdkAuthActivity.class, loginRequest()).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void anAppWithAnUntrustedSignatureIsRefused() throws Exception {
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.example.caller";
        // Four arbitrary bytes serve as the installed caller's signature.
        caller.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(caller);

        ActivityController<SdkAuthActivity> controller = Robolectric.buildActivity(SdkAuthActivity.class, loginRequest());
        // Set before `setup()`, so the calling activity is already known when the activity is
        // created.
        shadowOf(controller.get()).setCallingActivity(new ComponentName("com.example.caller", "com.example.caller.Main"));
        controller.setup();
        // `shutdown` lets already queued tasks run to their end, and `awaitTermination` waits up
        // to 5 seconds for that. The idle call then runs whatever those tasks posted to the main
        // looper, so the refusal is final before the asserts.
        network.shutdown();
        assertTrue(network.awaitTermination(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        SdkAuthActivity activity = controller.get();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }
}
