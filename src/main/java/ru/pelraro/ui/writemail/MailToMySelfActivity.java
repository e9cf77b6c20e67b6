/*
 * Runs the send-to-myself compose flow, keeping the write container hidden and transparent until
 * the SendToMyselfFragment calls onSendReady, which shows it with a white background. The shown
 * flag is saved in the instance state and read back in onCreate, so a recreated activity keeps the
 * container visible. onCreate, onStart and onResume report launch timings to Firebase performance
 * tracing before calling the superclass.
 */
package ru.pelraro.ui.writemail;

import android.os.Bundle;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.SendToMyselfFragment;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.Sharer;
import ru.pelraro.share.handlers.BaseUploadCommand;

public class MailToMySelfActivity extends SharingActivity implements SendToMyselfFragment.SendReadyListener {
    private View writeContainer;
    private boolean contentVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.writemail.MailToMySelfActivity");
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate, so the layout holding write_message_container must
        // already be set by then.
        writeContainer = findViewById(R.id.write_message_container);

        // A fresh start gives false; a restored start gives the saved flag, falling back to false
        // when the key is absent.
        contentVisible = savedInstanceState != null && savedInstanceState.getBoolean("content_visible", false);
        updateContentVisibility();
    }

    private void updateContentVisibility() {
        writeContainer.setVisibility(contentVisible ? View.VISIBLE : View.GONE);
        writeContainer.setBackgroundColor(getResources().getColor(contentVisible ? android.R.color.white : android.R.color.transparent));
    }

    @Override
    protected Sharer createSharer() {
        // Supplies the Sharer hook of SharingActivity, built from the application context rather
        // than the activity.
        return BaseUploadCommand.create(getApplicationContext());
    }

    @Override
    protected NewMailFragment createFragment(NewMailParameters newMailParameters) {
        // The compose fragment is always SendToMyselfFragment, which calls back through
        // SendReadyListener.
        return SendToMyselfFragment.newInstance(newMailParameters);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("content_visible", contentVisible);
    }

    @Override
    public void onSendReady() {
        // Once set, the flag is never cleared here, so the container stays visible for the rest of
        // this activity's life.
        contentVisible = true;
        updateContentVisibility();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.writemail.MailToMySelfActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.writemail.MailToMySelfActivity");
        super.onStart();
    }
}
