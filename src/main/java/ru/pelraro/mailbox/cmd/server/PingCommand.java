/*
 * Supplies ping request hosts from preferences. It falls back to a builder given at construction
 * until both session and uuid are stored.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import ru.pelraro.MailApplication;
import ru.pelraro.util.log.Log;

public class PingCommand extends PreferenceHostProvider {

	public static final Log log = Log.getLog(MailApplication.class);

	private Uri.Builder fallbackUrlBuilder;

	public PingCommand(Context context, final Uri.Builder fallbackUrlBuilder) {
		super(context, "ping");
		this.fallbackUrlBuilder = fallbackUrlBuilder;
	}

	@Override
	public String getUuid() {
		// Missing keys read as empty strings, which getUrlBuilder treats as absent.
		return getPreferences().getString(getUuidKey(), "");
	}

	@Override
	public String getSession() {
		return getPreferences().getString(getSessionKey(), "");
	}

	@Override
	public Uri.Builder getUrlBuilder() {
		String session = getSession();
		String uuid = getUuid();
		// If either value is empty, the request goes to the fallback builder, and the same
		// instance is returned on every such call.
		if (TextUtils.isEmpty(session) || TextUtils.isEmpty(uuid)) {
			return fallbackUrlBuilder;
		}
		return super.getUrlBuilder();
	}
}
