/*
 * Reading activity whose headers come from a thread presenter built for the selected header's
 * thread id. With thread view enabled and a selected mail from a thread of several messages,
 * openSlideStack builds a thread representation from the header and starts a thread-view activity
 * instead of the default slide stack. Otherwise it falls back to the superclass. A completed
 * folder login refreshes the headers accessor for the current header, and a cancelled one is
 * handed to the access processor. Each lifecycle hook records a start time with AppStartTrace
 * before delegating.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import ru.pelraro.fragments.mailbox.HeadersAccessorFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.ThreadPresenterFactory;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class ReadThreadMailsActivity extends ReadActivity {

    @Override
    protected HeadersAccessorFragment createHeadersAccessor(MailViewFragment.HeaderInfo<?> headerInfo) {
        // The accessor is keyed only by the header's thread id.
        return ThreadPresenterFactory.create(headerInfo.getThreadId());
    }

    @Override
    public void onFolderLoginCompleted() {
        super.onFolderLoginCompleted();
        // Reloads the headers for the current header after the superclass handles the login.
        getHeadersAccessor(getCurrentHeaderInfo()).refresh();
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        // Skips the superclass and hands the cancelled folder to the access processor alone.
        getAccessProcessor().onFolderLoginCancelled(folder);
    }

    @Override
    public void openSlideStack(MailViewFragment.HeaderInfo<?> headerInfo) {
        // The default slide stack is used when thread view is off or the selection is not a
        // multi-message thread.
        if(!BaseSettingsActivity.isThreadViewEnabled(this) || !isMultiMessageThread(headerInfo)) {
            super.openSlideStack(headerInfo);
            return;
        }
        MailThreadRepresentation threadRepr = buildThreadRepresentation(headerInfo);
        startThreadView(headerInfo, threadRepr);
    }

    public boolean isMultiMessageThread(MailViewFragment.HeaderInfo<?> selectedMail) {
        // A null selection is never a thread. With more than one loaded header the answer is true
        // without checking thread info, for example an adapter count of 3. With no adapter or at
        // most one header, the mail's own thread info must report multiple messages.
        if(selectedMail == null) {
            return false;
        } else if(getAdapter() == null || getAdapter().getCount() <= 1) {
            // with at most one loaded header, rely on the thread info of the selected mail
            MailViewFragment.HeaderInfo.ThreadInfo additionalThreadInfo = selectedMail.getAdditionalThreadInfo();
            if(additionalThreadInfo == null || !additionalThreadInfo.isThreadHasMultipleMessages()) {
                return false;
            }
        }
        return true;
    }

    private MailThreadRepresentation buildThreadRepresentation(MailViewFragment.HeaderInfo selectedMail) {
        // The thread carries only its id and account name; the remaining fields go on the
        // representation.
        MailThread mailThread = new MailThread();
        mailThread.setId(selectedMail.getThreadId());
        mailThread.setAccountName(selectedMail.getAccountName());

        MailThreadRepresentation threadRepr = new MailThreadRepresentation();
        threadRepr.setMailThread(mailThread);
        threadRepr.setFolderId(selectedMail.getFolderId());
        threadRepr.setSubject(selectedMail.getSubject());
        threadRepr.setFlagged(selectedMail.isFlagged());
        // Unread mirrors the header's new flag.
        threadRepr.setUnread(selectedMail.isNew());
        threadRepr.setDate(selectedMail.getDate());
        return threadRepr;
    }

    private void startThreadView(Parcelable selectedMail, Parcelable threadRepresentation) {
        Intent intent = new Intent(getString(R.string.action_view_thread));
        // CLEAR_TOP removes activities above an existing thread-view instance in the task, and
        // NO_ANIMATION suppresses the transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("thread_representation", threadRepresentation);
        // from_push is always set to true for this intent.
        intent.putExtra("from_push", true);
        // The selected mail is attached only in the two-pane layout.
        if (SlideStackActivity.hasTwoPanes(getResources()))
            intent.putExtra("selected_mail", selectedMail);
        startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.ReadThreadMailsActivity");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume(){
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.ReadThreadMailsActivity");
        super.onResume();
    }

    @Override
    protected void onStart(){
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.ReadThreadMailsActivity");
        super.onStart();
    }
}
