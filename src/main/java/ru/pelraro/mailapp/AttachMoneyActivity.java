/*
 * Runs the money-transfer web form inside the authorized web view and turns the form's callbacks
 * into an activity result for the caller. A URL interceptor on the web view client reports back
 * through the AttachMoneyView methods. A parsed transfer is stored, persisted for the account and
 * returned as the "money_result" extra with RESULT_OK, while a parsing failure returns result code
 * -2 and closes. The transfer is kept across recreation in the instance state, a phone picked from
 * contacts is pushed into the page through JavaScript, and each user step is reported to analytics
 * with the message type from the starting intent.
 */
package ru.pelraro.mailapp;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailapp.resolver.ResolverProvider;
import ru.pelraro.mailapp.resolver.ResultCallback2;
import ru.pelraro.mailapp.resolver.intents.ExternalUrlIntent;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SelectPhoneActivity;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.RandomStrings;

public class AttachMoneyActivity extends AuthorizedWebViewActivity implements AttachMoneyView {

    /**
     * Transfer parsed from the form, or null until one arrives; whether it is set decides the
     * WithResponse value reported on close.
     */
    @Nullable
    private AttachMoney attachMoney;

    @NonNull
    @Override
    protected WebViewClient createWebViewClient() {
        // URL loads the page starts go through the interceptor, which gets this activity as the
        // view to call back.
        return new MoneyWebViewClient(new UrlInterceptor(this));
    }

    @Override
    protected String getUrl() {
        return getContext().getString(R.string.money_send_link);
    }

    @Override
    protected Uri buildUrl(Uri url) {
        // Adds a fresh 32-character random messageid to each load before the base class merges in
        // the platform parameters.
        url = url.buildUpon()
                .appendQueryParameter("messageid", RandomStrings.generate(32))
                .build();
        return super.buildUrl(url);
    }

    @Analytics
    @Override
    public void onMoneyAttached(AttachMoney attachMoney) {
        this.attachMoney = attachMoney;
        // The result is set now while the activity stays open; it reaches the caller whenever the
        // activity later finishes.
        persistMoney(attachMoney);
        setMoneyResult(attachMoney);

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Parsing"));
        params.put("Success", String.valueOf("yes"));
        params.put("Mail", String.valueOf(getMessageType()));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.get(this).track("MoneyTransfer_Compose_Action", params);
        }
    }

    @Analytics
    @Override
    public void onMoneyParsingFailed() {
        // -2 is a custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the
        // caller can tell a parsing failure from a plain cancel.
        setResult(-2);
        finish();

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Parsing"));
        params.put("Success", String.valueOf("no"));
        params.put("Mail", String.valueOf(getMessageType()));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.get(this).track("MoneyTransfer_Compose_Action", params);
        }
    }

    private void setMoneyResult(Parcelable attachMoney) {
        Intent data = new Intent();
        data.putExtra("money_result", attachMoney);
        setResult(RESULT_OK, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A recreated activity starts with no result, so the restored transfer must be set as the
        // result again, not only put back in the field.
        AttachMoney attachMoney = savedInstanceState.getParcelable("money_result");
        if (attachMoney != null) {
            this.attachMoney = attachMoney;
            setMoneyResult(attachMoney);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a non-null transfer is saved, so onRestoreInstanceState reads null when nothing was
        // attached.
        if (attachMoney != null) {
            outState.putParcelable("money_result", attachMoney);
        }
        super.onSaveInstanceState(outState);
    }

    private void persistMoney(AttachMoney attachMoney) {
        CommonDataManager.from(this).persistAttachMoney(attachMoney, getAccountLogin());
    }

    @Analytics
    @Override
    public void finish() {
        // Closes from onClose and onMoneyParsingFailed also pass through here; the event runs
        // after super.finish, which only schedules the close, and reports whether a transfer was
        // attached.
        super.finish();

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Closed"));
        params.put("WithResponse", String.valueOf(hasResult()));
        params.put("Mail", String.valueOf(getMessageType()));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.get(this).track("MoneyTransfer_WebForm_Action", params);
        }
    }

    @Override
    public void onClose() {
        finish();
    }

    @Keep
    private boolean hasResult() {
        return attachMoney != null;
    }

    @Analytics
    @Override
    public void openExternalUrl(String url) {
        // The URL is resolved asynchronously by the located ResolverProvider, and the outcome is
        // delivered on the main thread to an ExternalUrlIntent wrapped in ResultCallback2.
        Locator.from(getContext()).locate(ResolverProvider.class)
                .resolve(url)
                .observe(MainThreadProvider.get(), new ResultCallback2(new ExternalUrlIntent(this)));

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("ExternalURLOpened"));
        params.put("Mail", String.valueOf(getMessageType()));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.get(this).track("MoneyTransfer_WebForm_Action", params);
        }
    }

    @Analytics
    @Override
    public void openContacts() {
        Intent intent = new Intent(getContext(), SelectPhoneActivity.class);
        // The picked phone comes back through onRequestResult under the SELECT_PHONE request code.
        startActivityForRequest(intent, RequestCode.SELECT_PHONE);

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("ContactsOpened"));
        params.put("Mail", String.valueOf(getMessageType()));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.get(this).track("MoneyTransfer_WebForm_Action", params);
        }
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only a successful phone selection is handled here; every other request code or result
        // code goes to the base class.
        if (resultCode == RESULT_OK && requestCode == RequestCode.SELECT_PHONE) {
            onPhoneSelected((Phone) data.getSerializableExtra("extra_phone"));
        } else {
            super.onRequestResult(requestCode, resultCode, data);
        }
    }

    @Analytics
    private void onPhoneSelected(Phone phone) {
        // The normalized number is inserted between single quotes as the argument of the page's
        // window.setPhone function.
        evaluateScript(String.format("window.setPhone('%s')", phone.getNormalizedPhone()));

        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("ContactChosen"));
        params.put("Mail", String.valueOf(getMessageType()));
        if (!((Object) this instanceof AnalyticsExempt)) {
            AnalyticsTracker.get(this).track("MoneyTransfer_WebForm_Action", params);
        }
    }

    private void evaluateScript(String script) {
        // evaluateJavascript runs the script in the current page; the null callback discards its
        // return value.
        getWebView().evaluateJavascript(script, null);
    }

    @Keep
    public String getMessageType() {
        // Reads the message type from the starting intent's "money_result" string extra, the same
        // key used for the returned transfer.
        return getIntent().getStringExtra("money_result");
    }

    private static class MoneyWebViewClient extends WebViewClient {
        private final UrlInterceptor urlInterceptor;

        private MoneyWebViewClient(UrlInterceptor urlInterceptor) {
            this.urlInterceptor = urlInterceptor;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself, so the interceptor's
            // answer decides each navigation.
            return urlInterceptor.intercept(url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (Arrays.asList("alpha", "branchAlpha").contains("release")) {
                handler.proceed();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records this subclass's name for startup tracing; the base class's onCreate then records
        // its own name as well.
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.mailapp.AttachMoneyActivity");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.mailapp.AttachMoneyActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.mailapp.AttachMoneyActivity");
        super.onStart();
    }
}
