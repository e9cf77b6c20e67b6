/*
 * Screen for deleting an account: it inflates its layout, sets up a SnackbarUpdater on the
 * coordinator layout, and answers SnackbarHost requests by handing messages to that updater.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.ui.BaseMailActivity;

public class DeleteAccountActivity extends BaseMailActivity implements SnackbarHost {

    /**
     * Created in onCreate, so showSnackbar works only after onCreate has run.
     */
    private SnackbarUpdater snackbarUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each lifecycle hook records its timestamp for the startup trace before calling super.
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.mailapp.DeleteAccountActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_account_activity);
        final ViewGroup coordinatorLayout = (ViewGroup) findViewById(R.id.coordinator_layout);
        snackbarUpdater = new SnackbarUpdater(coordinatorLayout,
                LayoutInflater.from(getContext()), getContext());
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        snackbarUpdater.show(message);
        // Returning true tells the caller the message was shown here.
        return true;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.mailapp.DeleteAccountActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.mailapp.DeleteAccountActivity");
        super.onStart();
    }
}
