/*
 * Shows a web page in a WebView after checking that the chosen mail account has a valid session
 * and setting that session up in the browser. onCreate builds the view, takes the client and
 * address from the overridable createWebViewClient, getUrl and buildUrl hooks, and loads the
 * result with JavaScript enabled. The account comes from the "account_login" extra, or else from
 * the current profile. When the screen finishes, the browser session is set up again for the
 * current profile. Back and the close button step through the page history before leaving.
 */
package ru.pelraro.mailapp;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.server.PlateValueFactory;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.utils.UriUtils;

public class AuthorizedWebViewActivity extends BaseMailActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.mailapp.AuthorizedWebViewActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
        webView = (WebView) findViewById(R.id.authorized_web_view);
        // The client comes from a hook so subclasses can intercept navigation; it is set before
        // loadContent so the first load already goes through it.
        webView.setWebViewClient(createWebViewClient());
        setupActionBar();
        loadContent();
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @NonNull
    protected WebViewClient createWebViewClient() {
        return new WebViewClient();
    }

    private void setupActionBar() {
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);
        // The home button shows a close icon; onOptionsItemSelected routes it to onBackPressed.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed, so it first steps back in the page history like
                // the system back key.
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Plays the close animation whenever the activity pauses, pairing with the open animation
        // set in onCreate.
        overridePendingTransition(0, R.anim.activity_close_exit);
    }

    private void loadContent() {
        String url = getUrl();
        webView.getSettings().setJavaScriptEnabled(true);
        // When the account is not usable, startSession shows an error and schedules finish; the
        // load below proceeds either way.
        startSession(getAccountLogin());
        // Only addresses starting with the add_documents_url string are reported as an AddDocument
        // event.
        if (!TextUtils.isEmpty(url) && url.startsWith(getString(R.string.add_documents_url))) {
            trackAddDocument();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, HTTP subresources inside an HTTPS page are blocked.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        Uri uri = Uri.parse(url);
        // Subclasses may override buildUrl; the base version merges platform-specific query
        // parameters into the parsed address.
        uri = buildUrl(uri);
        webView.loadUrl(uri.toString());
    }

    protected String getUrl() {
        return getIntent().getStringExtra("extra_url");
    }

    protected Uri buildUrl(Uri uri) {
        final Uri.Builder builder = new Uri.Builder();
        // PlateValueFactory fills an empty builder with the platform parameters, which
        // UriUtils.merge then combines with the requested address.
        final PlateValueFactory plateValueFactory = new PlateValueFactory(getApplicationContext());
        plateValueFactory.getPlatformSpecificParams(builder);
        return UriUtils.merge(uri, builder.build());
    }

    @Analytics
    private void trackAddDocument() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("AddDocument"));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.get(this).track("FinePayments_Action", params);
        }
    }

    protected String getAccountLogin() {
        // Prefers the "account_login" extra and otherwise falls back to the login of the
        // application's current mailbox profile.
        return getIntent().hasExtra("account_login")
                ? getIntent().getStringExtra("account_login")
                : ((MailApplication) getApplication()).getMailboxContext().getProfile().getLogin();
    }

    private void startSession(String accountLogin) {
        final MailboxProfile account = ((MailApplication) getApplication()).getDataManager().getAccount(accountLogin);
        // A missing account and one that fails isValid against the Authenticator are handled the
        // same way.
        if (account == null || !account.isValid(Authenticator.from(getContext()))) {
            Toast.makeText(getContext(), getContext().getString(R.string.unauthorized_error, accountLogin), Toast.LENGTH_LONG).show();
            finishLater();
        } else {
            account.setUpSessionInBrowser(this);
        }
    }

    private void finishLater() {
        // Posting finish to a main-thread handler defers it until the current lifecycle callback,
        // here onCreate, has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                AuthorizedWebViewActivity.this.finish();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only on a real finish, not a stop for rotation or backgrounding, the browser session
        // goes back to the current mailbox profile, replacing one that startSession may have set
        // up for another account.
        if (isFinishing()) {
            ((MailApplication) getApplication()).getDataManager().getMailboxContext().getProfile().setUpSessionInBrowser(this);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history and leaves the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.mailapp.AuthorizedWebViewActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.mailapp.AuthorizedWebViewActivity");
        super.onStart();
    }
}
