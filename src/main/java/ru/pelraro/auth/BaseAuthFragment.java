/*
 * Base for authentication screens. It builds AUTHENTICATE messages and passes them to the host
 * activity, and it gets results back through onMessageHandle. That method hands them to
 * ResultHandler, which calls the matching overridable handle* hook. A progress dialog is shown
 * while authentication runs and is hidden on stop, errors and cancellation. Errors appear as
 * toasts and are tracked as analytics events. The host activity must implement AuthController,
 * because onAttach casts it.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.library.resources.StringResources;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.request.ProgressStep;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.registration.ui.CustomProgress;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BaseAuthFragment")
public abstract class BaseAuthFragment extends Fragment implements AuthController {

    private static final Log log = Log.getLog(LoginScreenFragment.class);

    /**
     * Set only between onAttach and onDetach; null otherwise.
     */
    private AuthController authHost;
    private CustomProgress progress;
    /**
     * True from onStop until the next onStart, exposed through isStopped.
     */
    private boolean stopped = false;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement AuthController.
        authHost = (AuthController) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        authHost = null;
    }

    public AuthController getAuthHost() {
        return authHost;
    }

    // Starts authentication of the given type for the login passed in the activity intent.
    protected void startAuthWithType(String type) {
        // The type string must match an Authenticator.Type constant name, or valueOf throws
        // IllegalArgumentException; the password is passed as null.
        startAuth(getActivity().getIntent().getStringExtra("add_account_login"), null, Authenticator.Type.valueOf(type));
    }

    public void startAuth(String login, String password, Authenticator.Type type) {
        sendAuthenticateMessage(login, password, type, null);
    }

    /**
     * Packs login, password, type and the optional extraBundle (may be null) into one bundle,
     * under the keys the AUTHENTICATE handler reads.
     */
    protected void sendAuthenticateMessage(String login, String password, Authenticator.Type type, Bundle extraBundle) {
        Bundle requestData = new Bundle();
        requestData.putString("authAccount", login);
        requestData.putString("password", password);
        requestData.putString("mailru_accountType", type.toString());
        requestData.putBundle("extra_bundle", extraBundle);
        Message message = new Message(Message.Id.AUTHENTICATE, requestData);
        // Must run while attached, since getAuthHost() returns null after onDetach.
        getAuthHost().onMessageHandle(message);
    }

    protected boolean isOAuthType(String type) {
        // Calling equals on the constant side makes a null type return false instead of throwing.
        return Authenticator.Type.OAUTH.toString().equals(type) ||
                Authenticator.Type.OUTLOOK_OAUTH.toString().equals(type);
    }

    protected void startOAuthIfNeeded() {
        String type = getActivity().getIntent().getStringExtra("mailru_accountType");
        if (isOAuthType(type)) {
            startAuthWithType(type);
        }
    }

    protected void focusAndShowKeyboard(View aView) {
        aView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(aView, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        final Animation animation;
        final FragmentActivity activity = getActivity();
        // When the activity is a TransitionGuard that forbids transitions, an empty zero-length
        // Animation replaces the normal one, so the change happens instantly.
        if (activity instanceof TransitionGuard && !((TransitionGuard) activity).canTransition()) {
            animation = new Animation() {
            };
            animation.setDuration(0);
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        // Dismissed before stopping so the dialog is not left showing while the fragment is
        // stopped.
        hideProgress();
        super.onStop();
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void onMessageHandle(Message message) {
        message.handle(new ResultHandler());
    }

    @Analytics
    protected void handleAuthError(String errorMessage) {
        log.d("onAuthError()");
        hideProgress();
        // A null error message falls back to the default auth error text.
        if (errorMessage != null) {
            showError(errorMessage);
        } else {
            showError(getResources().getString(StringResources.default_auth_error));
        }
        ContextWrapper context;
        // When detached there is no activity to track with, so an AnalyticsExempt context is used
        // and the instanceof check below skips tracking.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }
        // With the default prefix this builds "Login_Error"; subclasses change it by overriding
        // getEventPrefix.
        String eventName = new StringBuffer().append(getEventPrefix()).append("_Error").toString();
        Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf records a null message as the text "null".
        params.put("Error", String.valueOf(errorMessage));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.getTracker(context).track(eventName, params);
        }
    }

    @Analytics
    protected void handleAuthFailed() {
        log.d("onAuthFailed()");
        hideProgress();
        showGenericError();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }

        Map<String, String> params = new LinkedHashMap<>();
        // Failures are always tracked as "Login_Error" with this fixed error name, whatever
        // getEventPrefix returns.
        String errorName = "invalid_login_or_password";
        params.put("Error", String.valueOf(errorName));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.getTracker(context).track("Login_Error", params);
        }
    }

    /**
     * Only logs; subclasses override it to act on success.
     */
    protected void handleAuthSucceeded(Bundle bundle) {
        log.d("onAuthSucceeded()");
    }

    protected void handleAuthStarted(ObservableCommand<ProgressStep> progressCommand) {
        log.d("onAuthStarted()");
        showProgress(progressCommand);
    }

    protected void handleAuthCancelled() {
        log.d("onAuthCancelled()");
        hideProgress();
    }

    protected String getEventPrefix() {
        return "Login";
    }

    protected void showProgress(ObservableCommand<ProgressStep> progressCommand) {
        // The dialog is created once and reused; cancelling it calls the onProgressCancelled hook.
        if (progress == null) {
            progress = new CustomProgress(getActivity());
            progress.getTextView().setText(StringResources.auth_progress_message);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    log.d("Auth cancelled");
                    onProgressCancelled();
                }
            });
        }

        if (progressCommand != null) {
            // Each call with a command adds another observer to the same dialog, which updates it
            // as progress steps arrive.
            progressCommand.addObserver(new CustomProgress.Listener(progress));
        }
        progress.show();
    }

    /**
     * Empty hook for subclasses that must react when the user cancels the progress dialog.
     */
    protected void onProgressCancelled() {
    }

    public void hideProgress() {
        // Does nothing if the dialog was never created or is already hidden.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    protected String getLoginHint() {
        // Returns an empty string, never null, when there are no arguments or no hint key.
        String hint = "";
        if (getArguments() != null) {
            hint = getArguments().getString("oauth2_login_hint");
            if (hint == null) {
                hint = "";
            }
        }
        return hint;
    }

    public void showGenericError() {
        showError(getResources().getString(StringResources.login_failed_error));
    }

    protected void showError(String message) {
        // The host is notified before the toast is shown.
        notifyHostError();
        showToast(message);
    }

    protected void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    protected void notifyHostError() {
        // Only hosts that implement ErrorListener are notified.
        if (getActivity() instanceof ErrorListener) {
            ((ErrorListener) getActivity()).onErrorDismissed();
        }
    }

    /**
     * Maps each message outcome to its handle* hook; started messages must carry an
     * ObservableCommand and error messages a String, as the casts require.
     */
    private class ResultHandler extends BaseMessageHandler {

        @Override
        public void onSuccess(Message message) {
            handleAuthSucceeded(message.getBundle());
        }

        @Override
        public void onStarted(Message message) {
            handleAuthStarted((ObservableCommand<ProgressStep>) message.getData());
        }

        @Override
        public void onCancelled(Message message) {
            handleAuthCancelled();
        }

        @Override
        public void onError(Message message) {
            handleAuthError((String) message.getData());
        }

        @Override
        public void onFailure(Message message) {
            handleAuthFailed();
        }
    }

    public interface ErrorListener {
        void onErrorDismissed();
    }

    public interface AuthChecker {
        boolean canAuthenticate(Context context, String login, String password, Authenticator.Type type, String facebookToken);
    }

    /**
     * Always refuses authentication.
     */
    public static class DefaultAuthChecker implements AuthChecker {
        @Override
        public boolean canAuthenticate(Context context, String login, String password, Authenticator.Type type, String facebookToken) {
            return false;
        }
    }
}
