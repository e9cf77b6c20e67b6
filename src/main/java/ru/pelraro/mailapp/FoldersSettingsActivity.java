/*
 * Hosts the folder settings fragment for the login passed in the "account_login" extra, records a
 * view event for analytics, and shows snackbar messages in the content container that holds the
 * fragment. The fragment is added once under a fixed tag, so a recreated activity reuses the
 * restored one.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.FoldersFragment2;
import ru.pelraro.fragments.mailbox.SnackbarDispatcher;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Страница настроек папок
 */
public class FoldersSettingsActivity extends BaseMailActivity implements SnackbarHost {

    @Override
    @Analytics
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.mailapp.FoldersSettingsActivity");
        super.onCreate(savedInstanceState);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment under this tag; adding it
        // again would stack a second copy over it.
        final Fragment fragment = fragmentManager.findFragmentByTag("folders_settings_fragment");
        if (fragment == null) {
            // Set by ChooseAccountActivity.startActionActivity; getStringExtra gives null if the
            // activity is started without it.
            final String login = getIntent().getStringExtra("account_login");
            final Fragment folderFragment = FoldersFragment2.newInstance(login);
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(android.R.id.content, folderFragment, "folders_settings_fragment");
            transaction.commit();
        }
        // The event is logged with no parameters on every onCreate, recreation included; it is
        // skipped when the runtime instance implements AnalyticsExempt.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).logEvent("Settings_Folders_View", params);
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        // Uses the same content container the fragment was added to.
        final View container = findViewById(android.R.id.content);
        final SnackbarDispatcher snackbarDispatcher = SnackbarDispatcher.from(container);
        snackbarDispatcher.showSnackbar(message);
        return true;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.mailapp.FoldersSettingsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.mailapp.FoldersSettingsActivity");
        super.onStart();
    }
}
