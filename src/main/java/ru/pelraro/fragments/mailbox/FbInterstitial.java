/*
 * An interstitial ad activity that records its create, start and resume times in the performance
 * start-up trace before each lifecycle step. It can be closed from outside through ClosableScreen.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;

import com.facebook.ads.InterstitialAdActivity;
import com.google.firebase.perf.metrics.AppStartTrace;

import ru.pelraro.utils.screen.callback.ClosableScreen;

public class FbInterstitial extends InterstitialAdActivity implements ClosableScreen {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.fragments.mailbox.FbInterstitial");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.fragments.mailbox.FbInterstitial");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.fragments.mailbox.FbInterstitial");
        super.onStart();
    }

    @Override
    public void closeScreen() {
        // The isFinishing check stops finish from being asked for again while the activity is
        // already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void prepareScreen() {
        // do nothing
    }
}
