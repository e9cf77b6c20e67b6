/*
 * Builds the parameters for a crash report. The constructor assembles one text block of "Title:
 * value" lines for package, version code, OS release, manufacturer, model, date and a device
 * identifier, then a blank line and the throwable's stack trace; getLog returns that block. The
 * caller's log lines are kept unchanged and returned by getDescription. Only mKey is declared as a
 * @Param. The identifier is a hex-formatted SHA-1 over the package name, the Android ID and a salt
 * derived from build properties.
 */
package ru.pelraro.mailbox.cmd.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "HockeyappAssertReportParams", logLevel = Level.D)
public class HockeyappAssertReportParams extends BaseParams {

    public static final String DESCRIPTION_KEY = "description";
    public static final String LOG_KEY = "log";
    private static final Log LOG = Log.getLog(HockeyappAssertReportParams.class);

    @Param(method = HttpMethod.URL, name = "key")
    private final String mKey;

    /**
     * Built once in the constructor and never changed afterwards.
     */
    private final String mLog;
    private final Iterable<String> mLogs;

    public HockeyappAssertReportParams(Context context, String key, Throwable crashThrowable, Iterable<String> logs) {
        // No MailboxContext is passed to the base class.
        super(null);
        mKey = key;
        mLogs = logs;
        StringBuilder log = new StringBuilder();
        String mPackageName = context.getPackageName();
        appendItem(log, "Package", mPackageName);
        // Falls back to "0" when the package cannot be found.
        appendItem(log, "Version", Integer.toString(getVersion(context, mPackageName)));
        appendItem(log, "OS", Build.VERSION.RELEASE);
        appendItem(log, "Manufacturer", Build.MANUFACTURER);
        appendItem(log, "Model", Build.MODEL);
        appendItem(log, "Date", getFormattedDate());
        // May be null; StringBuilder then appends the text "null", giving "CrashReporter Key:
        // null".
        appendItem(log, "CrashReporter Key", getCrashIdentifier(context, mPackageName));
        log.append("\n");
        log.append(getStackTrace(crashThrowable));
        mLog = log.toString();
    }

    /**
     * Each byte becomes two upper-case hex digits, high nibble first: byte -1 masks to 255, giving
     * "FF". The regex inserts dashes only into the first 32 digits (8-4-4-4-12). A SHA-1 digest
     * has 40 digits, so its last 8 follow the final group with no dash.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        String hex = new String(hexChars);
        return hex.replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
    }

    public String getLog() {
        return mLog;
    }

    public Iterable<String> getDescription() {
        return mLogs;
    }

    private void appendItem(StringBuilder log, String title, String value) {
        log.append(title).append(": ").append(value).append("\n");
    }

    /**
     * Returns 0 when the package is unknown; the failure is only logged.
     */
    private static int getVersion(Context context, String packageName) {
        int versionCode = 0;
        try {
            final PackageManager manager = context
            .getPackageManager();
            final PackageInfo info = manager.getPackageInfo(
            packageName, 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e("Couldn't get version code", e);
        }
        return versionCode;
    }

    private static String getFormattedDate() {
        // Fields are unpadded, so month 5 prints as "5". Locale.US keeps day names in English
        // whatever the device language.
        final String DATE_FORMAT = "E M d H:m:s z y";
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        final Calendar cal = Calendar.getInstance();
        return format.format(cal.getTime());
    }

    private static String getStackTrace(Throwable crashThrowable) {
        Writer result = new StringWriter();
        // printStackTrace writes the full trace, including causes, into the in-memory writer.
        crashThrowable.printStackTrace(new PrintWriter(result));
        return result.toString();
    }

    @SuppressLint("HardwareIds")
    @Nullable
    private static String getCrashIdentifier(Context context, String packageName) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Returns null unless both the package name and the Android ID are non-empty. Any failure
        // while hashing or encoding is logged and also yields null.
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(androidId)) {
            // The hashed input has the form package:androidId:salt.
            String data = packageName + ":" + androidId + ":" + createSalt();
            try {
                MessageDigest e = MessageDigest.getInstance("SHA-1");
                byte[] dataBytes = data.getBytes("UTF-8");
                e.update(dataBytes, 0, dataBytes.length);
                byte[] digest = e.digest();
                return HockeyappAssertReportParams.bytesToHex(digest);
            } catch (Throwable t) {
                LOG.e("Couldn't create CrashIdentifier", t);
            }
        }
        return null;
    }

    /**
     * The salt is a literal prefix followed by four digits, each the length modulo 10 of the
     * board, brand, primary ABI and product strings, then ":" and the serial. For example, lengths
     * 7, 6, 9 and 5 give the digits 7695.
     */
    private static String createSalt() {
        String salt = "";

        String arch = "";
        int versionCode = Build.VERSION.SDK_INT;

        // API 21 and later read the first entry of SUPPORTED_ABIS; older versions read CPU_ABI.
        if (versionCode >= 21) {
            arch = Build.SUPPORTED_ABIS[0];
        } else {
            arch = Build.CPU_ABI;
        }

        salt += "HA";
        salt += Build.BOARD.length() % 10;
        salt += Build.BRAND.length() % 10;
        salt += arch.length() % 10;
        salt += Build.PRODUCT.length() % 10;

        String serial = "";
        try {
            // The serial is read by reflection; on any failure it stays empty, so the salt ends
            // with ":".
            serial = Build.class.getField("SERIAL").get(null).toString();
        } catch (Throwable t) {
            LOG.i("Couldn't get serial number", t);
        }
        return salt + ":" + serial;
    }
}
