/*
 * Hosts mail composition: the static factories build intents that, on API 21 and up, open each
 * compose in its own document task. On a first create, onCreate sends a CreateFragmentEvent
 * through the accessor fragment, which checks auth and then adds the NewMailFragment to
 * fragment_container. On recreation the fragment manager brings that fragment back instead.
 * Date-time, tab and snackbar callbacks are passed on to that fragment when it exists.
 * closeCompose gives the send interstitial a chance to show before the activity finishes.
 */
package ru.pelraro.ui.writemail;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.InterstitialsFragment;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.mailbox.cmd.database.InterstitialAdvertisingContentInfo;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.AccessActivity;
import ru.pelraro.ui.AccessorFragment;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.DateTimePickerDialog;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "WriteActivity", logLevel = Level.D)
public class WriteActivity extends AccessActivity implements InterstitialsFragment.Callback, SnackbarHost, NewMailFragment.ComposeHost, DateTimePickerDialog.DateTimeCallback {

    private static final Log LOG = Log.getLog(WriteActivity.class);

    public static Intent createIntent(Context caller, Class<?> callee) {
        Intent intent = new Intent(caller, callee);
        addDocumentFlags(intent);
        return intent;
    }

    public static Intent createIntentForAction(String action) {
        Intent intent = new Intent(action);
        addDocumentFlags(intent);
        return intent;
    }

    /**
     * MULTIPLE_TASK together with NEW_DOCUMENT starts a new task on every launch, so several
     * compose windows can sit side by side in recents. Below API 21 the intent is left unchanged.
     */
    private static void addDocumentFlags(Intent intent) {
        if (Build.VERSION.SDK_INT >= 21) {
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
    }

    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.writemail.WriteActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_message);
        setupToolbar();
        // Only on a first create; after recreation the fragment manager restores the compose
        // fragment, and dispatching again would add a second one.
        if (savedInstanceState == null) {
            AccessorFragment accessorFragment = getAccessorFragment();
            accessorFragment.dispatchAccessEvent(new CreateFragmentEvent(accessorFragment));
        }
        // The interstitial is set up on every create, including recreation;
        // closeCompose later looks it up by the "INTERSTITIAL" tag.
        InterstitialsFragment.show(this, new InterstitialAdvertisingContentInfo(Advertising.Location.SEND), false);
        // The map holds a single entry, telling whether this compose was opened from a push.
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("PushReply", String.valueOf(isLaunchFromPush()));
        // Subclasses that implement AnalyticsExempt skip the view event.
        if(!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.getInstance(this).sendEvent("EditMessage_View", params);
        }
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        // The up button shows a cancel icon and acts as a close button for the compose screen.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_cancel);
    }

    /**
     * Called from CreateFragmentEvent.access; subclasses override it to place a different compose
     * fragment in the container.
     */
    protected NewMailFragment createFragment() throws AccessibilityException {
        return new NewMailFragment();
    }

    @Override
    public void onBackPressed() {
        NewMailFragment fragment = (NewMailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A draft that is not empty prompts the save dialog instead of leaving. With no fragment
        // yet (the auth check failed or has not run), back behaves normally.
        if (fragment != null && !fragment.isEmptyDraft()) {
            fragment.showSaveDraftDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void startRequestPermissions(List<Permission> permissions) {
        // Every permission request from the compose screen uses the external-storage request code,
        // whatever the list contains.
        requestPermissionList(permissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder mailBoxFolder) {
        finish();
    }

    @Override
    public void onFinished() {
        finish();
    }

    @Override
    public void closeCompose() {
        // Finishes at once when no interstitial is attached or showIfReady returns false.
        // Otherwise the activity stays open while the interstitial is shown.
        InterstitialsFragment interstitialFragment = (InterstitialsFragment) findFragmentByTag("INTERSTITIAL");
        if (interstitialFragment == null || !interstitialFragment.isAdded()) {
            finish();
        } else {
            if (!interstitialFragment.showIfReady()) {
                finish();
            }
        }
    }


    /**
     * Returns null until CreateFragmentEvent has added the fragment, so each forwarding method
     * below drops its call in that case.
     */
    private NewMailFragment findNewMailFragment() {
        return (NewMailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public void onDateTimeConfirmed(Date date, Date time, String tag) {
        NewMailFragment newMailFragment = findNewMailFragment();
        if (newMailFragment != null) {
            newMailFragment.onDateTimeConfirmed(date, time, tag);
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        NewMailFragment newMailFragment = findNewMailFragment();
        if (newMailFragment != null) {
            newMailFragment.onTabChanged(tabId);
        }
    }

    @Override
    public void onCancelled(String tag) {
        NewMailFragment newMailFragment = findNewMailFragment();
        if (newMailFragment != null) {
            newMailFragment.onCancelled(tag);
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        NewMailFragment newMailFragment = findNewMailFragment();
        // Returns false when there is no compose fragment, telling the caller that the snackbar
        // was not shown.
        return newMailFragment != null && newMailFragment.showSnackbar(message);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.writemail.WriteActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.writemail.WriteActivity");
        super.onStart();
    }

    /**
     * Static so it keeps no activity reference and can be serialized; it reaches the activity
     * through the accessor fragment only when it runs.
     */
    private static class CreateFragmentEvent extends FragmentAccessEvent<AccessorFragment> {

        private static final long serialVersionUID = 4707381100629329795L;

        protected CreateFragmentEvent(AccessorFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // Throws when auth access is missing, so the compose fragment is added only for an
            // authorized session.
            getDataManagerOrThrow().checkAuthAccessOrThrow();
            WriteActivity activity = (WriteActivity) getFragmentOrThrow().getActivity();
            activity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, activity.createFragment(), "write_fragment").commitAllowingStateLoss();
            // Running pending transactions makes the fragment findable in fragment_container
            // before the event reports completion.
            activity.getSupportFragmentManager().executePendingTransactions();
            onEventComplete();
        }
    }

}
