/*
 * Routes Robolectric's AccountManager add-account and update-credentials calls through the app's
 * own authenticator service. Each call builds an AuthenticatorRequest, binds the authenticator
 * found in the manifest and hands it the request's response binder. The authenticator's answer
 * does one of two things: it starts the screen its intent names from the caller's activity, which
 * leaves the request open, or it completes the request. Completion stores the result or error,
 * marks the request done and posts the caller's callback to a looper, so the callback runs only
 * once that looper has run.
 */
package com.my.mail;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's AccountManager answers add-account and update-credentials requests itself; this
 * one does what the platform does: it binds the app's account authenticator (the service of the
 * manifest with the authenticator action), asks it, starts the screen it answers with from the
 * caller's activity, and completes the request with what that screen (or the authenticator)
 * answers.
 */
@Implements(AccountManager.class)
public class PlatformAccountManagerShadow extends ShadowAccountManager {

    /**
     * Null options become an empty Bundle before the authenticator sees them. The returned future
     * may already be done, when the authenticator answered at once or the bind failed, or may
     * still be open while a screen it asked for is shown.
     */
    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        AuthenticatorRequest request = new AuthenticatorRequest(activity, callback, handler);
        try {
            // An app without an authenticator service makes authenticator() throw
            // IllegalStateException, which is not caught here and reaches the caller.
            authenticator().addAccount(request.mResponse, accountType, authTokenType, requiredFeatures,
                    addAccountOptions == null ? new Bundle() : addAccountOptions);
        } catch (RemoteException e) {
            // A remote failure completes the request with an AuthenticatorException instead of
            // throwing, so the caller sees it through getResult or its callback.
            request.fail(new AuthenticatorException(e));
        }
        return request;
    }

    /**
     * Works as addAccount does, with the account and options passed on to the authenticator's
     * updateCredentials.
     */
    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        AuthenticatorRequest request = new AuthenticatorRequest(activity, callback, handler);
        try {
            authenticator().updateCredentials(request.mResponse, account, authTokenType, options == null ? new Bundle() : options);
        } catch (RemoteException e) {
            request.fail(new AuthenticatorException(e));
        }
        return request;
    }

    /** Binds the authenticator service of the app, as the platform (which may manage accounts) does. */
    private static IAccountAuthenticator authenticator() {
        Application app = RuntimeEnvironment.getApplication();
        // In the sandbox the bind runs as the app, so the app is given the permission the platform
        // holds when it binds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // Only services of the app's own package that take the authenticator action are found;
        // when several do, the first one is used.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(bind, 0);
        if (services.isEmpty()) {
            throw new IllegalStateException("No account authenticator in the manifest");
        }
        try {
            Class<? extends Service> serviceClass = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
            // Each call sets up a fresh service instance through its create lifecycle and wraps
            // the binder its onBind returns for the authenticator intent.
            return IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(serviceClass).onBind(bind));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request to the authenticator, completed by its answer. */
    private static final class AuthenticatorRequest implements AccountManagerFuture<Bundle> {

        /**
         * The activity that starts the authenticator's screen; when it is null, an answer carrying
         * an intent is handed back as the result.
         */
        private final Activity mActivity;
        private final AccountManagerCallback<Bundle> mCallback;
        private final Handler mHandler;
        /**
         * mResult and mError hold the answer once mDone is set; each completion sets at most one
         * of them to non-null.
         */
        private Bundle mResult;
        private Exception mError;
        private boolean mDone;

        /**
         * Passed to the authenticator as its way to answer this request.
         */
        final IAccountAuthenticatorResponse mResponse = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                // An answer carrying KEY_INTENT asks for a screen: it is started on top of the
                // caller's activity, and the request stays open until a later answer without an
                // intent, or an error, arrives on this response.
                Intent screen = result == null ? null : result.getParcelable(AccountManager.KEY_INTENT);
                if (screen != null && mActivity != null) {
                    mActivity.startActivity(screen);
                } else {
                    complete(result, null);
                }
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // ERROR_CODE_CANCELED maps to OperationCanceledException, so getResult throws it
                // as such; any other code becomes an AuthenticatorException with the message.
                complete(null, errorCode == AccountManager.ERROR_CODE_CANCELED
                        ? new OperationCanceledException(errorMessage) : new AuthenticatorException(errorMessage));
            }
        };

        AuthenticatorRequest(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            mActivity = activity;
            mCallback = callback;
            mHandler = handler;
        }

        void fail(Exception error) {
            complete(null, error);
        }

        private void complete(Bundle result, Exception error) {
            mResult = result;
            mError = error;
            mDone = true;
            if (mCallback != null) {
                // The callback is posted, not run. It goes to the looper of the caller's handler,
                // or to the main looper when no handler was given, so it runs only when that
                // looper is idled.
                new Handler(mHandler == null ? Looper.getMainLooper() : mHandler.getLooper()).post(() -> mCallback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling always reports false and leaves the request as it is.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return mDone;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            // Never blocks: before the answer an exception is thrown, so callers must first let
            // the answer arrive, for example by idling the looper.
            if (!mDone) {
                throw new AuthenticatorException("The request is not answered yet");
            }
            if (mError instanceof OperationCanceledException) {
                throw (OperationCanceledException) mError;
            }
            if (mError != null) {
                // Any error of another type is wrapped in an AuthenticatorException.
                throw mError instanceof AuthenticatorException ? (AuthenticatorException) mError : new AuthenticatorException(mError);
            }
            return mResult;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            // The timeout is ignored; the answer is either there already or not.
            return getResult();
        }
    }
}
