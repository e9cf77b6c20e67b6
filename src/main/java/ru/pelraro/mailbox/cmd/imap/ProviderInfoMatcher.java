package ru.pelraro.mailbox.cmd.imap;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.annotation.Nullable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Finds the provider of a mail domain in the configuration's provider list, a JSON array of
 * entries {"domains": [...], "imap": [...], "smtp": [...]}.
 */
@LogConfig(logLevel = Level.D, logTag = "ProviderInfoMatcher")
public class ProviderInfoMatcher {

    private static final Log LOG = Log.getLog(ProviderInfoMatcher.class);

    /**
     * Null when the list is empty or cannot be read; the "not found" info when no entry lists the
     * domain.
     */
    @Nullable
    public ProviderInfo match(String providersInfo, String domain) {
        if (TextUtils.isEmpty(providersInfo) || domain == null) {
            return null;
        }
        try {
            JSONArray providers = new JSONArray(providersInfo);
            for (int i = 0; i < providers.length(); i++) {
                JSONObject entry = providers.getJSONObject(i);
                JSONArray domains = entry.optJSONArray("domains");
                for (int j = 0; domains != null && j < domains.length(); j++) {
                    if (domain.equalsIgnoreCase(domains.getString(j))) {
                        return ProviderInfoSerializer.fromJson(entry);
                    }
                }
            }
            return ProviderInfo.notFound();
        } catch (JSONException e) {
            LOG.e("Unable to read the providers info", e);
            return null;
        }
    }
}
