/*
 * Builds one SafeIntentResolver from the context and forwards package info look-ups to it, so an
 * unknown package gives the returned call's default instead of throwing.
 */
package ru.pelraro.utils.safeutils;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Safe platform calls of the application context; see {@link SafeIntentResolver}.
 */
public class SafeUtils {

    private final SafeIntentResolver mResolver;

    private SafeUtils(Context context) {
        mResolver = SafeIntentResolver.from(context);
    }

    public static SafeUtils from(Context context) {
        return new SafeUtils(context);
    }

    public SafeCall<PackageInfo> getPackageInfo(String packageName, int flags) {
        return mResolver.getPackageInfo(packageName, flags);
    }
}
