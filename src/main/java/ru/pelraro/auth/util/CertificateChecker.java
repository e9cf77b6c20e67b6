package ru.pelraro.auth.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.StringRes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Checks that an installed app is signed with one of the trusted certificates, given as SHA-256
 * digests of the signing certificate (hex, any case, colons allowed): either listed in a string
 * resource, separated by commas or white space, for any app; or listed per app in an asset (see
 * {@link Builder}), where an app not listed there is an unknown package. An empty list trusts no
 * app.
 */
public class CertificateChecker {

    private final CertificateCheckerConfig mConfig;

    public CertificateChecker(CertificateCheckerConfig config) {
        mConfig = config;
    }

    /**
     * @throws UnknownPackage when the app is not listed, or no app of that name is installed
     * @throws InvalidCertificate when none of its signatures is trusted
     */
    @SuppressLint("PackageManagerGetSignatures")
    public void check(String packageName) throws InvalidCertificate, UnknownPackage {
        Set<String> trusted = mConfig.trustedFor(packageName);
        if (trusted == null) {
            throw new UnknownPackage(packageName);
        }
        PackageInfo info;
        try {
            info = mConfig.mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnknownPackage(packageName);
        }
        if (info.signatures != null) {
            for (Signature signature : info.signatures) {
                if (trusted.contains(sha256(signature.toByteArray()))) {
                    return;
                }
            }
        }
        throw new InvalidCertificate(packageName);
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The trusted digests, read from a string resource; they hold for any app.
     */
    public static class CertificateCheckerConfig {

        private final Context mContext;
        /** Trusted digests by app name; null for those of any app. */
        private final Map<String, Set<String>> mTrusted = new HashMap<>();

        public CertificateCheckerConfig(@StringRes int trustedSignatures, Context context) {
            this(context, Collections.singletonMap((String) null,
                    Arrays.asList(context.getString(trustedSignatures).split("[,\\s]+"))));
        }

        CertificateCheckerConfig(Context context, Map<String, List<String>> digests) {
            mContext = context;
            for (Map.Entry<String, List<String>> app : digests.entrySet()) {
                for (String digest : app.getValue()) {
                    String normalized = digest.replace(":", "").toLowerCase(Locale.US);
                    if (!normalized.isEmpty()) {
                        if (!mTrusted.containsKey(app.getKey())) {
                            mTrusted.put(app.getKey(), new HashSet<String>());
                        }
                        mTrusted.get(app.getKey()).add(normalized);
                    }
                }
            }
        }

        /** The digests trusted for that app, or null when it is not listed. */
        Set<String> trustedFor(String packageName) {
            if (mTrusted.containsKey(null)) {
                return mTrusted.get(null);
            }
            return packageName == null ? null : mTrusted.get(packageName);
        }
    }

    /**
     * The trusted apps from an asset holding a JSON array of them, each an object naming the app
     * and the digest of its signing certificate:
     * {@code [{"package": "org.example.app", "sha256": "AB:CD:..."}]}. An app may be listed more
     * than once, for each of its certificates. A missing or malformed asset trusts no app.
     */
    public static class Builder extends CertificateCheckerConfig {

        public Builder(Context context, String assetName) {
            super(context, readDigests(context, assetName));
        }

        private static Map<String, List<String>> readDigests(Context context, String assetName) {
            Map<String, List<String>> digests = new HashMap<>();
            try (InputStream in = context.getAssets().open(assetName)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                JSONArray array = new JSONArray(out.toString("UTF-8"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject app = array.getJSONObject(i);
                    String packageName = app.getString("package");
                    if (!digests.containsKey(packageName)) {
                        digests.put(packageName, new ArrayList<String>());
                    }
                    digests.get(packageName).add(app.getString("sha256"));
                }
            } catch (IOException | JSONException e) {
                digests.clear();
            }
            return digests;
        }
    }

    public static class InvalidCertificate extends Exception {
        InvalidCertificate(String packageName) {
            super("Untrusted signature of " + packageName);
        }
    }

    public static class UnknownPackage extends Exception {
        UnknownPackage(String packageName) {
            super("Not installed: " + packageName);
        }
    }
}
