package ru.pelraro.utils.safeutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Package manager look-ups as {@link SafeCall}s: a failing look-up (e.g. an unknown package)
 * gives the call's default.
 */
public class SafeIntentResolver {

    private final PackageManager mPackageManager;

    private SafeIntentResolver(Context context) {
        mPackageManager = context.getPackageManager();
    }

    public static SafeIntentResolver from(Context context) {
        return new SafeIntentResolver(context);
    }

    /**
     * The activity that would handle the intent; null (no default set) when none does.
     */
    public SafeCall<ComponentName> resolveActivity(Intent intent) {
        return new SafeQuery<ComponentName, Intent>(intent) {
            @Override
            protected ComponentName query(Intent argument) {
                return argument.resolveActivity(mPackageManager);
            }
        };
    }

    public SafeCall<List<ResolveInfo>> queryIntentActivities(Intent intent, final int flags) {
        return new SafeQuery<List<ResolveInfo>, Intent>(intent) {
            @Override
            protected List<ResolveInfo> query(Intent argument) {
                return mPackageManager.queryIntentActivities(argument, flags);
            }
        };
    }

    /**
     * The installed package's info; the call fails (and gives its default) when the package is
     * not installed.
     */
    public SafeCall<PackageInfo> getPackageInfo(String packageName, final int flags) {
        return new SafeQuery<PackageInfo, String>(packageName) {
            @Override
            protected PackageInfo query(String argument) {
                try {
                    return mPackageManager.getPackageInfo(argument, flags);
                } catch (PackageManager.NameNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        };
    }

    public SafeCall<PackageInfo> getPackageInfo(String packageName) {
        return getPackageInfo(packageName, 0);
    }

    /**
     * Whether the device has the system feature, e.g. "android.hardware.camera".
     */
    public SafeCall<Boolean> hasSystemFeature(String feature) {
        return new SafeQuery<Boolean, String>(feature) {
            @Override
            protected Boolean query(String argument) {
                return mPackageManager.hasSystemFeature(argument);
            }
        };
    }
}
