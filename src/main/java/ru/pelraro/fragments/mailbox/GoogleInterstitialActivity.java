/*
 * Full-screen ad activity from the mobile ads library that closes itself when the app moves to the
 * background, and records its create, start and resume times in the performance app-start trace.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import com.google.android.gms.ads.AdActivity;
import com.google.firebase.perf.metrics.AppStartTrace;

import ru.pelraro.utils.appstate.AppStateMonitor;

public class GoogleInterstitialActivity extends AdActivity implements AppStateMonitor.AppStateCallbacks {

    @Override
    public void onForeground() {
    }

    @Override
    public void onBackground() {
        // The isFinishing check skips a second finish call when the activity is already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each timestamp is recorded before the super call, so it is taken before the ad library's
        // own handling of that step.
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.fragments.mailbox.GoogleInterstitialActivity");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.fragments.mailbox.GoogleInterstitialActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.fragments.mailbox.GoogleInterstitialActivity");
        super.onStart();
    }
}
