package ru.pelraro.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.utils.ExternalStorage;
import ru.pelraro.utils.MemoryUtils;
import ru.pelraro.utils.NetworkUtils;

/**
 * The description of an integrity report: given text, the state of the app and device, or
 * several of them joined. The several names of each factory are the ones callers use.
 */
public class ErrorInfo implements IntegrityReport.Extra {

    private final List<String> mLines;

    private ErrorInfo(List<String> lines) {
        mLines = lines;
    }

    @Override
    public Iterable<String> getLines() {
        return mLines;
    }

    public static ErrorInfo text(String text) {
        return new ErrorInfo(Collections.singletonList(text));
    }

    public static ErrorInfo fromText(String text) {
        return text(text);
    }

    public static ErrorInfo of(String text) {
        return text(text);
    }

    /**
     * The app version, the platform, free heap, storage state and whether there is a network.
     */
    public static ErrorInfo fromContext(Context context) {
        List<String> lines = new ArrayList<>();
        lines.add("App version: " + getVersionName(context));
        lines.add("Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        lines.add("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
        lines.add("Available heap: " + MemoryUtils.getAvailableMemory());
        lines.add("External storage: " + ExternalStorage.getState());
        lines.add("Network available: " + NetworkUtils.isNetworkAvailable(context));
        return new ErrorInfo(lines);
    }

    public static ErrorInfo from(Context context) {
        return fromContext(context);
    }

    public static ErrorInfo collect(Context context) {
        return fromContext(context);
    }

    /**
     * The lines of all the parts, in order.
     */
    public static ErrorInfo combine(IntegrityReport.Extra... parts) {
        List<String> lines = new ArrayList<>();
        for (IntegrityReport.Extra part : parts) {
            for (String line : part.getLines()) {
                lines.add(line);
            }
        }
        return new ErrorInfo(lines);
    }

    public static ErrorInfo merge(IntegrityReport.Extra... parts) {
        return combine(parts);
    }

    private static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }
}
