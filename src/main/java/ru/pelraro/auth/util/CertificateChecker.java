package ru.pelraro.auth.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Tells whether a calling app is one this app trusts: its package must be listed and one of its
 * signing certificates must have a listed SHA-256 fingerprint. The list is a JSON object mapping
 * each package name to an array of fingerprints (hex, colons allowed), read from a string
 * resource ({@link CertificateCheckerConfig}) or an asset ({@link Builder}).
 */
@LogConfig(logLevel = Level.D, logTag = "CertificateChecker")
public class CertificateChecker {

    private static final Log LOG = Log.getLog(CertificateChecker.class);

    private final Context mContext;
    private final Map<String, Set<String>> mTrusted;

    public CertificateChecker(CertificateCheckerConfig config) {
        mContext = config.mContext;
        mTrusted = parse(config.mJson);
    }

    /**
     * @throws UnknownPackage      when the package is not listed or not installed
     * @throws InvalidCertificate when none of its certificates is listed for it
     */
    public void check(String packageName) throws InvalidCertificate, UnknownPackage {
        Set<String> fingerprints = packageName == null ? null : mTrusted.get(packageName);
        if (fingerprints == null) {
            throw new UnknownPackage(packageName);
        }
        PackageInfo info;
        try {
            info = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnknownPackage(packageName);
        }
        if (info.signatures != null) {
            for (Signature signature : info.signatures) {
                if (fingerprints.contains(sha256(signature.toByteArray()))) {
                    return;
                }
            }
        }
        throw new InvalidCertificate(packageName);
    }

    private static String sha256(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Set<String>> parse(String json) {
        Map<String, Set<String>> trusted = new HashMap<>();
        if (TextUtils.isEmpty(json)) {
            return trusted;
        }
        try {
            JSONObject packages = new JSONObject(json);
            JSONArray names = packages.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String name = names.getString(i);
                JSONArray prints = packages.getJSONArray(name);
                Set<String> set = new HashSet<>();
                for (int j = 0; j < prints.length(); j++) {
                    set.add(prints.getString(j).replace(":", "").toLowerCase(Locale.US));
                }
                trusted.put(name, set);
            }
        } catch (JSONException e) {
            LOG.e("Malformed list of trusted apps", e);
        }
        return trusted;
    }

    /**
     * The list of trusted apps from a string resource.
     */
    public static class CertificateCheckerConfig {
        final Context mContext;
        final String mJson;

        public CertificateCheckerConfig(@StringRes int listResId, Context context) {
            this(context, context.getString(listResId));
        }

        CertificateCheckerConfig(Context context, String json) {
            mContext = context;
            mJson = json;
        }
    }

    /**
     * The list of trusted apps from an asset file; a missing file trusts no app.
     */
    public static class Builder extends CertificateCheckerConfig {

        public Builder(Context context, String assetName) {
            super(context, readAsset(context, assetName));
        }

        private static String readAsset(Context context, String assetName) {
            try (InputStream in = context.getAssets().open(assetName)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            } catch (IOException e) {
                LOG.w("No list of trusted apps in " + assetName);
                return null;
            }
        }
    }

    public static class UnknownPackage extends Exception {
        public UnknownPackage(String packageName) {
            super("Unknown package " + packageName);
        }
    }

    public static class InvalidCertificate extends Exception {
        public InvalidCertificate(String packageName) {
            super("Untrusted certificate of " + packageName);
        }
    }
}
