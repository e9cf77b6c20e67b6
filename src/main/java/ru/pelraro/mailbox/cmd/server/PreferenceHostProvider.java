/*
 * Supplies the scheme and host for command URLs from the default SharedPreferences, falling back
 * to string resources read once at construction. It also adds a user agent, default query
 * parameters and a signature, each gated by a ParamsPolicy flag. Every constructor funnels into
 * the first one. Only the (context, key) constructor also sets the uuid and session keys, so
 * getUuid and getSession return null for providers built any other way. The static
 * clearPreferences removes the stored scheme and host, so later reads fall back to the defaults.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;

import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.deviceinfo.DeviceInfoSource;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.IdfaProvider;

@LogConfig(logLevel = Level.V, logTag = "PreferenceHostProvider")
public class PreferenceHostProvider implements CommandCallback {

    private static final Log LOG = Log.getLog(PreferenceHostProvider.class);
    private final Context context;
    private final String hostKey;
    private final String schemeKey;
    private final String defaultHost;
    private final String defaultScheme;
    private final SharedPreferences preferences;
    /**
     * Optional extras. When null, no bundle-derived query parameters are added and device info
     * comes from DeviceInfoSource.
     */
    private Bundle params;
    private CommandCallback.ParamsPolicy policy;
    /**
     * Stays null unless the two-argument constructor sets it.
     */
    private String uuidKey;
    private String sessionKey;

    /**
     * @param context       to get resource host and scheme values, generate keys and preferences
     * @param key           to generate keys
     *                      {@link #schemeKey} is generated from {@code key} , {@link #hostKey} is generated from {@code key}
     * @param schemeStringId to get default scheme value
     * @param hostStringId   to get default host value
     */
    public PreferenceHostProvider(Context context, String key, @StringRes int schemeStringId, @StringRes int hostStringId,
                                  Bundle params, CommandCallback.ParamsPolicy policy) {
        // A resource id of 0 is rejected. It is also what resolveStringId yields for a missing
        // resource name, so a misnamed resource fails here.
        if (hostStringId == 0 || schemeStringId == 0) {
            throw new IllegalArgumentException("Check HostProviderAnnotation scheme and host resource ids");
        }
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // These key formats must stay in step with clearPreferences, which rebuilds the same
        // strings; key "mail" gives "ru.pelraro.preference_scheme_mail".
        schemeKey = "ru.pelraro.preference_scheme_" + key;
        hostKey = "ru.pelraro.preference_host_" + key;
        defaultHost = context.getString(hostStringId);
        defaultScheme = context.getString(schemeStringId);
        this.params = params;
        this.policy = policy;
    }

    public PreferenceHostProvider(Context context, String key, @StringRes int schemeStringId, @StringRes int hostStringId, Bundle params) {
        // Defaults to a DefaultParamsPolicy with all three flags true.
        this(context, key, schemeStringId, hostStringId, params, new DefaultParamsPolicy(true, true, true));
    }

    public PreferenceHostProvider(Context context, String key, @StringRes int schemeStringId, @StringRes int hostStringId) {
        this(context, key, schemeStringId, hostStringId, null);
    }

    public PreferenceHostProvider(Context context, String key, String schemeStringName, String hostStringName, Bundle params, CommandCallback.ParamsPolicy policy) {
        this(context, key, resolveStringId(context, schemeStringName), resolveStringId(context, hostStringName), params, policy);
    }

    /**
     * Host settings under the key with the resource defaults named after it
     * ("&lt;key&gt;_default_scheme", "&lt;key&gt;_default_host").
     */
    public PreferenceHostProvider(Context context, String key) {
        // For key "mail" this resolves the resources "mail_default_scheme" and
        // "mail_default_host".
        this(context, key, key + "_default_scheme", key + "_default_host", null, new DefaultParamsPolicy(true, true, true));
        uuidKey = "ru.pelraro.preference_uuid_" + key;
        sessionKey = "ru.pelraro.preference_session_" + key;
    }

    private static int resolveStringId(Context context, String hostStringName) {
        // getIdentifier returns 0 when no string resource has this name.
        return context.getResources().getIdentifier(hostStringName, "string", context.getPackageName());
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public Context getContext() {
        return context;
    }

    public String getHostKey() {
        return hostKey;
    }

    public String getSchemeKey() {
        return schemeKey;
    }

    protected String getUuidKey() {
        return uuidKey;
    }

    protected String getSessionKey() {
        return sessionKey;
    }

    /**
     * The device's id stored for this host (a push host's), or null when there is none.
     */
    public String getUuid() {
        return uuidKey != null ? preferences.getString(uuidKey, null) : null;
    }

    /**
     * The session stored for this host (a push host's), or null when there is none.
     */
    public String getSession() {
        return sessionKey != null ? preferences.getString(sessionKey, null) : null;
    }

    public String getScheme() {
        // A stored value overrides the resource default until clearPreferences removes it.
        return preferences.getString(schemeKey, defaultScheme);
    }

    public String getHost() {
        return preferences.getString(hostKey, defaultHost);
    }

    @Override
    public Uri.Builder getUrlBuilder() {
        // The host is set as an already-encoded authority, so a stored value such as "host:8080"
        // keeps its port.
        return new Uri.Builder()
                .scheme(getScheme())
                .encodedAuthority(getHost());
    }

    protected String buildUserAgent() {
        // The result has the form "mobmail android <versionName> <packageName>". If the package
        // lookup fails, only the prefix, with its trailing space, is returned.
        String userAgent = "mobmail android ";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            userAgent += info.versionName + " " + info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e("error while retrieving app version info", e);
        }

        return userAgent;
    }

    protected void appendParams(Uri.Builder builder) {
        final DeviceInfoSource deviceInfoSource = DeviceInfoSource.getInstance(context);
        builder.appendQueryParameter("mp", "android")
                .appendQueryParameter("mmp", "mail")
                .appendQueryParameter("DeviceID", deviceInfoSource.getDeviceId())
                .appendQueryParameter("client", "mobile");
        // Device info parameters follow the fixed mp, mmp, DeviceID and client parameters.
        getDeviceInfo(deviceInfoSource).appendQueryParameters(builder);

        appendIdfa(builder);

        // Bundle key to query name: extenid becomes appsflyerid, authCurrent becomes current,
        // authFirst becomes first. Absent keys add nothing.
        if (params != null) {
            appendBundleParam(builder, "appsflyerid", "extenid");
            appendBundleParam(builder, "current", "authCurrent");
            appendBundleParam(builder, "first", "authFirst");
        }
    }

    protected void appendIdfa(Uri.Builder builder) {
        final String idfa = getIdfa();
        if (idfa != null) {
            builder.appendQueryParameter("idfa", idfa);
        }
    }

    private void appendBundleParam(Uri.Builder builder, String builderParam, String bundleParam) {
        final String param = params.getString(bundleParam);
        if (param != null) {
            builder.appendQueryParameter(builderParam, param);
        }
    }

    protected void appendSignature(Uri.Builder builder, CommandCallback.SignatureSource signatureSource) {
        // Added here unconditionally; sign decides whether this runs at all.
        builder.appendQueryParameter("md5_signature", signatureSource.getSignature());
    }

    protected DeviceInfo getDeviceInfo(DeviceInfoSource deviceInfoSource) {
        // A value stored under "deviceInfo" must be a DeviceInfo, or the cast throws
        // ClassCastException. Without that key, the source's own device info is used.
        return params != null && params.containsKey("deviceInfo")
                ? (DeviceInfo) params.getSerializable("deviceInfo") : deviceInfoSource.getDeviceInfo();
    }

    protected String getIdfa() {
        return IdfaProvider.getIdfa(context);
    }

    public static void clearPreferences(Context context, String configurationName) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String schemeKey = "ru.pelraro.preference_scheme_" + configurationName;
        final String hostKey = "ru.pelraro.preference_host_" + configurationName;
        // apply writes asynchronously. The keys are rebuilt in the same format the constructor
        // uses, and the uuid and session entries are left in place.
        prefs.edit().remove(schemeKey).remove(hostKey).apply();
    }

    protected CommandCallback.ParamsPolicy getPolicy() {
        return policy;
    }

    /**
     * The three policy-gated entry points are final, so subclasses customize through
     * buildUserAgent, appendParams, appendSignature and getPolicy.
     */
    @Override
    public final String getUserAgent() {
        // Returns null when the policy disables the user agent.
        return getPolicy().isUserAgentEnabled() ? buildUserAgent() : null;
    }

    @Override
    public final void getPlatformSpecificParams(Uri.Builder builder) {
        if (getPolicy().isDefaultParamsEnabled()) {
            appendParams(builder);
        }
    }

    @Override
    public final void sign(Uri.Builder builder, CommandCallback.SignatureSource signer) {
        if (getPolicy().isSignatureEnabled()) {
            appendSignature(builder, signer);
        }
    }
}
