/*
 * Screen for picking a contact from the address book. It hosts an AddressBookFragment and returns
 * the chosen contact's email and display name to the caller as the activity result. It also shows
 * snackbars inside its coordinator layout, reports a "Contacts_View" analytics event, and records
 * onCreate, onStart and onResume times for the app start trace.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.contact.Contact;

public class AddressBookActivity extends BaseMailActivity implements SnackbarHost, ActivityContract {
    private SnackbarUpdater snackbarUpdater;

    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.AddressBookActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook);
        // The updater needs the coordinator layout, so it can only be built after setContentView
        // has inflated the layout.
        snackbarUpdater = new SnackbarUpdater((ViewGroup) findViewById(R.id.coordinator_layout), LayoutInflater.from(getContext()), getContext());
        if (savedInstanceState == null) {
            // The fragment is added only on a fresh start. After recreation the fragment manager
            // restores the existing one, and adding another would stack a duplicate.
            addFragmentToContainer(R.id.fragment_container, createAddressBookFragment());
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Subclasses that implement AnalyticsExempt skip the event. The event is sent with an
        // empty parameter map.
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(this).trackEvent("Contacts_View", params);
        }
    }

    protected AddressBookFragment createAddressBookFragment() {
        return AddressBookFragment.newInstance();
    }

    @Override
    public void onContactSelected(Contact contact) {
        Intent intent = new Intent();
        // The caller reads the result extras "contact_email" and "contact_display_name" from the
        // returned intent.
        intent.putExtra("contact_email", contact.getEmail());
        intent.putExtra("contact_display_name", contact.getDisplayName());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        finish();
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        // This always returns true, meaning the message was handled here.
        snackbarUpdater.show(message);
        return true;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.AddressBookActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.AddressBookActivity");
        super.onStart();
    }
}
