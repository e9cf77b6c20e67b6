package ru.pelraro.auth.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.StringRes;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Checks that an installed app is signed with one of the trusted certificates: the SHA-256 digests
 * (hex, any case, colons allowed) listed in a string resource, separated by commas or white
 * space. An empty list trusts no app.
 */
public class CertificateChecker {

    private final CertificateCheckerConfig mConfig;

    public CertificateChecker(CertificateCheckerConfig config) {
        mConfig = config;
    }

    /**
     * @throws UnknownPackage when no app of that name is installed
     * @throws InvalidCertificate when none of its signatures is trusted
     */
    @SuppressLint("PackageManagerGetSignatures")
    public void check(String packageName) throws InvalidCertificate, UnknownPackage {
        PackageInfo info;
        try {
            info = mConfig.mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnknownPackage(packageName);
        }
        if (info.signatures != null) {
            for (Signature signature : info.signatures) {
                if (mConfig.mTrusted.contains(sha256(signature.toByteArray()))) {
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
     * The trusted digests, read from a string resource.
     */
    public static class CertificateCheckerConfig {

        private final Context mContext;
        private final Set<String> mTrusted = new HashSet<>();

        public CertificateCheckerConfig(@StringRes int trustedSignatures, Context context) {
            this(context, Arrays.asList(context.getString(trustedSignatures).split("[,\\s]+")));
        }

        CertificateCheckerConfig(Context context, Iterable<String> digests) {
            mContext = context;
            for (String digest : digests) {
                String normalized = digest.replace(":", "").toLowerCase(Locale.US);
                if (!normalized.isEmpty()) {
                    mTrusted.add(normalized);
                }
            }
        }
    }

    /**
     * The trusted digests from an asset holding a JSON array of them; a missing or malformed
     * asset trusts no app.
     */
    public static class Builder extends CertificateCheckerConfig {

        public Builder(Context context, String assetName) {
            super(context, readDigests(context, assetName));
        }

        private static List<String> readDigests(Context context, String assetName) {
            List<String> digests = new ArrayList<>();
            try (InputStream in = context.getAssets().open(assetName)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                JSONArray array = new JSONArray(out.toString("UTF-8"));
                for (int i = 0; i < array.length(); i++) {
                    digests.add(array.getString(i));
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
