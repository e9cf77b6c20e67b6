package ru.pelraro.ui;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

import ru.pelraro.fragments.adapter.RegularMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.view.ScrollableViewPager;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Opens the first mail of the loaded thread as the current header, and disables paging so only
 * that mail is shown.
 */
public class ReadThreadFirstMailActivity extends ReadThreadMailsActivity {

    private boolean firstMailOpened = false;

    @Override
    protected void onAdapterChanged() {
        // This runs on every adapter change, before the first-mail check.
        startSplashScreen();
        // firstMailOpened ensures the header is set only once, on the first change that has at
        // least one item. Later changes never move the selection back to item 0.
        if(!firstMailOpened && ((RegularMailMessagesAdapter) getAdapter().getHeadersAdapter().getWrappedAdapter()).getItemCount() > 0) {
            firstMailOpened = true;
            MailMessage mailMessage = (MailMessage) ((RegularMailMessagesAdapter) getAdapter().getHeadersAdapter().getWrappedAdapter()).getItem(0);
            setCurrentHeader(new MailViewFragment.MailMessageHeaderInfo(mailMessage));
        }
        // Called last so the parent sees the header chosen above.
        super.onAdapterChanged();
    }

    @Override
    protected void configurePager(ScrollableViewPager pager) {
        super.configurePager(pager);
        pager.disableScrolling();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Launch timing is marked before super.onCreate, so the parent's work is counted in the
        // trace.
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.ReadThreadFirstMailActivity");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume(){
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.ReadThreadFirstMailActivity");
        super.onResume();
    }

    @Override
    protected void onStart(){
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.ReadThreadFirstMailActivity");
        super.onStart();
    }
}
