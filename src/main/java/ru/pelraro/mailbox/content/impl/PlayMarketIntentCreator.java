package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builds the intent that shows an app in the app store: in the store app when one is installed,
 * else on the store's web page.
 */
public class PlayMarketIntentCreator {

    private static final String MARKET_DETAILS = "market://details?id=";
    private static final String WEB_DETAILS = "https://play.google.com/store/apps/details?id=";

    private final Context mContext;

    public PlayMarketIntentCreator(Context context) {
        mContext = context;
    }

    public Intent createIntentFromPackage(String packageName) {
        Intent intent = createViewIntent(Uri.parse(MARKET_DETAILS + packageName));
        if (!canHandle(intent)) {
            intent = createViewIntent(Uri.parse(WEB_DETAILS + packageName));
        }
        return intent;
    }

    /**
     * An intent for a resolved store link; a web link to the store becomes a store-app link when
     * the store app can open it.
     */
    public Intent createIntentFromUri(String uri) {
        Uri parsed = Uri.parse(uri);
        String packageName = parsed.getQueryParameter("id");
        if (uri.startsWith(WEB_DETAILS) && packageName != null) {
            return createIntentFromPackage(packageName);
        }
        return createViewIntent(parsed);
    }

    private boolean canHandle(Intent intent) {
        return !mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    private static Intent createViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
