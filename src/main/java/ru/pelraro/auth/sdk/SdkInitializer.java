package ru.pelraro.auth.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * The sign-in SDK of an app: its OAuth client settings (from the app's resources) and the start
 * of a sign-in, which asks the mail app's SDK screen (action
 * {@code ru.pelraro.auth.sdk.OAUTH_LOGIN_V1}, package {@code com.my.mail} alone) for a code; the
 * code comes back as the result's {@code ru.pelraro.auth.sdk.EXTRA_RESULT}.
 * {@link #init(Context)} must run before anything else.
 */
public class SdkInitializer {

    public static final int LOGIN_REQUEST_CODE = 4096;

    private static SdkInitializer sInstance;

    private final OAuthParams mOAuthParams;

    private SdkInitializer(Context context) {
        mOAuthParams = new OAuthParams(context.getString(R.string.sdk_oauth_client_id),
                context.getString(R.string.sdk_oauth_scope), context.getString(R.string.sdk_oauth_redirect_url),
                context.getString(R.string.sdk_oauth_auth_url));
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new SdkInitializer(context.getApplicationContext());
        }
    }

    public static synchronized SdkInitializer getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("SdkInitializer.init() was not called");
        }
        return sInstance;
    }

    public OAuthParams getOAuthParams() {
        return mOAuthParams;
    }

    public void startLogin(Activity activity) {
        activity.startActivityForResult(createLoginIntent(), LOGIN_REQUEST_CODE);
    }

    public void startLogin(Fragment fragment) {
        fragment.startActivityForResult(createLoginIntent(), LOGIN_REQUEST_CODE);
    }

    private Intent createLoginIntent() {
        return new Intent("ru.pelraro.auth.sdk.OAUTH_LOGIN_V1").setPackage("com.my.mail").putExtras(mOAuthParams.toBundle());
    }
}
