/*
 * Hosts subscription fragments in one container under a toolbar. It starts with
 * SubscriptionFragment and answers that fragment's listener callbacks. A detail fragment either
 * replaces the list or is stacked on it with back-stack support. The subscription settings
 * callback leaves the app for the Play Store account pages.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.utils.PermissionUtils;

public class SubscriptionsActivity extends BaseMailActivity implements SubscriptionFragment.SubscriptionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.fragments.settings.SubscriptionsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscriptions_activity);
        setupToolbar();
        // On recreation the fragment manager restores the existing fragments, so the list is added
        // only on a fresh start and the restored state is not thrown away.
        if (savedInstanceState == null) {
            showSubscriptions();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.subscriptions_activity_title);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onSubscriptionChanged() {
        // Replaces the container contents without a back-stack entry, so back then leaves the
        // screen instead of returning to the list.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new SubscriptionsDetailFragment())
                .commit();
    }

    @Override
    public void onAnotherSubscription() {
        // Adds the detail on top of the list and records the transaction, so back pops it and
        // shows the list again.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new SubscriptionsDetailFragment())
                .addToBackStack("list_fragment_tag")
                .commit();
    }

    @Override
    public void onSubscriptionSettings() {
        // When the Play Store is available, the intent is pinned to its package and opens the
        // subscriptions page. Otherwise the general account page goes to whatever app handles the
        // link.
        if (PermissionUtils.isPlayStoreAvailable(getContext())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account")));
        }
    }

    public void showSubscriptions() {
        // commitAllowingStateLoss does not throw if state was already saved, but such a commit can
        // be lost when the activity is restored. The method is public, so it may be called outside
        // onCreate.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new SubscriptionFragment())
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home button acts like back: it pops a stacked detail or closes the
                // screen.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause and sets no enter animation and activity_close_exit as the exit
        // animation for the transition in progress.
        overridePendingTransition(0, R.anim.activity_close_exit);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.fragments.settings.SubscriptionsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.fragments.settings.SubscriptionsActivity");
        super.onStart();
    }
}
