/*
 * Fragment base that builds its web view through the subclass's createWebView inside a safe
 * runner, so an exception is reported and shown to the user instead of escaping onCreateView.
 * Success is recorded in viewCreated, and onResume finishes the hosting activity while it is still
 * false. A CompositeCommand, built with this fragment as its params, serves as the WebView's
 * client. loadWebViewClient releases any previous client before installing a new one, and onDetach
 * releases the current one.
 */
package ru.pelraro.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.my.mail.R;

import java.util.concurrent.Callable;

import ru.pelraro.fragments.mailbox.AbstractUndoHandlerFragment;
import ru.pelraro.fragments.mailbox.CompositeCommand;
import ru.pelraro.fragments.mailbox.CompositeCommandFactory;
import ru.pelraro.fragments.mailbox.CompositeCommandParams;
import ru.pelraro.fragments.mailbox.newmail.NewMailListener;
import ru.pelraro.fragments.utils.SafeRunnerFactory;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.DbIntegrityReporter;
import ru.pelraro.util.ErrorInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.safeutils.SafeErrorCallback;

@LogConfig(logLevel = Level.D, logTag = "AbstractWebViewHandlerFragment")
public abstract class AbstractWebViewHandlerFragment extends AbstractUndoHandlerFragment implements CompositeCommandParams {

    private static final Log LOG = Log.getLog(AbstractWebViewHandlerFragment.class);

    /**
     * Stays false when createWebView threw, which makes onResume close the activity.
     */
    private boolean viewCreated = false;
    /**
     * Owned by this fragment: every replacement and every detach calls release() on it first and
     * then drops the reference.
     */
    private CompositeCommand<? extends CompositeCommandParams> webViewClient;

    public abstract View createWebView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // If the Callable throws, the onError callback's result, which is always null here,
        // becomes the view returned to the framework.
        View view = SafeRunnerFactory.createSafeRunner(getActivity()).runSafely(new Callable<View>() {
            @Override
            public View call() throws Exception {
                return createWebViewSafely();
            }

            public View createWebViewSafely() throws Exception {
                View view = AbstractWebViewHandlerFragment.this.createWebView(inflater, container, savedInstanceState);
                // Assigned only after createWebView returns, so an exception skips it and leaves
                // the flag false.
                viewCreated = true;
                return view;
            }
        }).onError(new SafeErrorCallback<Throwable, View>() {
                  @Override
                  public View call(Throwable t) {
                      return handleError(t);
                  }

            public View handleError(Throwable t) {
                // Reports the failure with collected error info under a fixed key, then tells the
                // user; returning null leaves the fragment without a view.
                DbIntegrityReporter.from(getContext(), "FragmentCreateViewFail")
                        .report("AbstractWebViewHandlerFragment.createView",  t, ErrorInfo.collect(getContext()));
                showInflateFailed();
                return null;
            }
        }).getResult();
        return view;
    }

    protected void showInflateFailed() {
        ErrorNotifier.from(getContext()).newMessage().text(R.string.webview_inflate_failed).asError().show();

    }

    @Override
    public void onResume() {
        super.onResume();
        // the view could not be inflated, so there is nothing to show
        if (!viewCreated) {
            getActivity().finish();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach getWebViewClient returns null until a new load.
        releaseWebViewClient();
    }


    @Keep
    public CompositeCommand getWebViewClient() {
        return webViewClient;
    }

    protected void loadWebViewClient(WebView webView, NewMailListener newMailParams, CompositeCommand.Callback callback) {
        // Releasing first means repeated loads never leave an older client unreleased.
        releaseWebViewClient();
        webViewClient = CompositeCommandFactory
                .from(getContext())
                .get(this, newMailParams, callback);
        // The command itself is passed to setWebViewClient, so CompositeCommand has to be a
        // WebViewClient subclass.
        webView.setWebViewClient(webViewClient);
    }

    protected void showFormNotSupportedDialog() {
        DialogBuilderFactory.AlertBuilder builder = new DialogBuilderFactory.AlertBuilder(getActivity());

        // The message fills submit_form_not_supported with the app-name string; the OK listener is
        // empty and setCancelable(true) also allows dismissal with back.
        builder.setTitle(R.string.app_name)
                .setMessage(getContext().getString(R.string.submit_form_not_supported, getContext().getString(R.string.submit_form_not_supported_title_app_name)))
                .setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create().show();
    }

    /**
     * The null check makes a second call do nothing, as when onDetach follows an earlier release.
     */
    private void releaseWebViewClient() {
        if (webViewClient != null) {
            webViewClient.release();
            webViewClient = null;
        }
    }
}
