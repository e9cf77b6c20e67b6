/*
 * Takes a snapshot of app version, system, system version, language, country and device name when
 * it is constructed. The fields are final, so later locale or app changes show up only in a new
 * instance. appendQueryParameters writes all six values onto a Uri.Builder.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.Serializable;
import java.util.Locale;

/**
 * What the app tells the mail service about the device it runs on: app version, system, language
 * and country. It travels with requests as query parameters and may be handed over in a Bundle.
 */
public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = 4526733158421085643L;

    private final String mAppVersion;
    private final String mOs;
    private final String mOsVersion;
    private final String mLanguage;
    private final String mCountry;
    private final String mDeviceName;

    public DeviceInfo(Context context) {
        mAppVersion = getAppVersion(context);
        mOs = "Android";
        mOsVersion = Build.VERSION.RELEASE;
        mLanguage = getLanguage(context);
        // Country comes from the default Locale while language comes from the resources'
        // configuration, so the two may describe different locales.
        mCountry = Locale.getDefault().getCountry();
        mDeviceName = getDeviceName();
    }

    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives an empty version rather than an exception, so construction
            // does not fail on it.
            return "";
        }
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getDeviceName() {
        // Manufacturer and model joined by one space: manufacturer "A" and model "B" give "A B".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getOs() {
        return mOs;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getName() {
        return mDeviceName;
    }

    public void appendQueryParameters(Uri.Builder builder) {
        // Each call appends, so calling it twice on one builder repeats every key; Uri.Builder
        // encodes the values.
        builder.appendQueryParameter("appver", mAppVersion)
                .appendQueryParameter("os", mOs)
                .appendQueryParameter("osver", mOsVersion)
                .appendQueryParameter("lang", mLanguage)
                .appendQueryParameter("country", mCountry)
                .appendQueryParameter("device", mDeviceName);
    }
}
