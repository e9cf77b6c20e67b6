/*
 * Base for network commands that run on the single "NETWORK" executor and, by default, get their
 * protocol pieces from RegistrationApiFactory through DefaultApiInterface. Those pieces are a
 * preference-backed host provider carrying device info, a session setter that adds nothing, and a
 * response processor that judges the reply by its HTTP code. createHostProvider builds a host
 * provider from HostProviderInfo, choosing the primary or the fallback preference resources. The
 * static helpers pull a named cookie value out of the connection's Set-Cookie headers, register it
 * as a log constraint and then log it.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.common.resources.StringResources;
import ru.pelraro.deviceinfo.RegDeviceInfo;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.AuthFailureInfo;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.DefaultParamsPolicy;
import ru.pelraro.mailbox.cmd.server.HostProviderInfo;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.NetworkResponseProcessor;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.cmd.server.ProtocolAnnotation;
import ru.pelraro.mailbox.cmd.server.ResponseCodeCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.util.log.Constraints;
import ru.pelraro.util.log.Formats;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "AsyncTaskCmd")
public abstract class BaseCommand<P, T> extends NetworkCommand<P, T> {

	/**
	 * Appended to the cookie name, so the name itself is read as regex text, and the value is the
	 * shortest run after "=" up to the first ";".
	 */
	private static final String COOKIE_REGEX = "\\s*=\\s*(.*?);.*?";
	private static final Log LOG = Log.getLog(BaseCommand.class);

	public BaseCommand(Context context, P parameter) {
		super(context, parameter);
	}

	public BaseCommand(Context context, P parameter, CommandCallback hostProvider) {
		super(context, parameter, hostProvider);
	}

	@Nullable
	protected static String extractCookieInternal(String cookie, String cookieName) {
		final Pattern p = Pattern.compile(cookieName + COOKIE_REGEX);
		final Matcher matcher = p.matcher(cookie);
		// matches() must cover the whole header, so the name has to start it and a ";" must follow
		// the value. For "sid=abc; Path=/" and name "sid" this gives "abc", while "sid=abc" with
		// no ";" gives null.
		return matcher.matches() ? matcher.group(1) : null;
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
		// Every command of this type is queued on the one executor named "NETWORK".
		return commandContext.getSingleCommandExecutor("NETWORK");
	}

	@Override
	protected CommandCallback createHostProvider(HostProviderInfo val) {
		final DefaultParamsPolicy policy = new DefaultParamsPolicy(
				val.getFirstPolicyParam(), val.getSecondPolicyParam(), val.getThirdPolicyParam());
		// The primary key and default resources are used only when both are non-zero. If either is
		// 0, the fallback pair is used.
		if (val.getPrimaryKeyRes() != 0 && val.getPrimaryDefaultRes() != 0) {
			return new PreferenceHostProvider(getContext(), val.getName(), val.getPrimaryKeyRes(), val.getPrimaryDefaultRes(), null, policy);
		} else {
			return new PreferenceHostProvider(getContext(), val.getName(), val.getFallbackKeyRes(), val.getFallbackDefaultRes(), null, policy);
		}
	}

	@Override
	protected ProtocolAnnotation.ApiInterface getApiInterface() {
		return new DefaultApiInterface();
	}

	/**
	 * Returns the value from the first Set-Cookie header that matches, or null. When a value is
	 * found, allowedFormats must hold at least one entry, because its first entry formats the log
	 * line.
	 */
	static String extractCookie(HttpURLConnection connection, String cookieName, Formats.ParamFormat... allowedFormats) {
		String cookieString = null;
		Map<String, List<String>> fields = connection.getHeaderFields();
		List<String> cookieList;
		// The "Set-cookie" spelling is checked before "set-cookie". If neither key is present, the
		// method logs a warning and returns null.
		if (fields.containsKey("Set-cookie")) {
			cookieList = connection.getHeaderFields().get("Set-cookie");
		} else if (fields.containsKey("set-cookie")) {
			cookieList = connection.getHeaderFields().get("set-cookie");
		} else {
			cookieList = null;
			LOG.w("neither Set-cookie or set-cookie headers exist in connection");
		}
		if (cookieList != null) {
			for (String aCookieList : cookieList) {
				cookieString = extractCookieInternal(aCookieList, cookieName);
				if (cookieString != null) {
					break;
				}
			}
		}
		if (cookieString != null) {
			// The constraint is registered before the value is logged, so the log line is checked
			// against the allowed formats.
			Log.addConstraint(Constraints.newFormatViolationConstraint(cookieString, allowedFormats));
			LOG.d("extract cookie " + allowedFormats[0].getFormattedMsg(cookieString));
		}
		return cookieString;
	}

	@Override
	public AuthFailureInfo getNoAuthInfo() {
		// These commands supply no auth-failure info.
		return null;
	}

	@SuppressWarnings("NullableProblems")
	public static class RegistrationApiFactory implements ServerCommandBase.Type {

		@Override
		public Command<?, CommandStatus<?>> createAuthCommand(Context context, String login) {
			return null;
		}

		@Override
		public NetworkCommand.ResponseDelegate createResponseDelegate(final NetworkCommand networkCommand) {
			Objects.requireNonNull(networkCommand);
			// The delegate is an inner instance bound to the given command, so the command must be
			// non-null. A denied folder becomes FOLDER_ACCESS_DENIED.
			return networkCommand.new ResponseDelegate() {
				@Override
				protected String getResponseStatusImpl(String content) {
					// the registration processor reads the HTTP code only
					return null;
				}

				@Override
				protected CommandStatus<?> onFolderAccessDenied() {
					return new CommandStatus.FOLDER_ACCESS_DENIED<Object>();
				}
			};
		}

		@Override
		public ProtocolAnnotation.SessionSetter createSessionSetter(NetworkCommand networkCommand) {
			return new NoOpCommandCallbacks();
		}

		@Override
		public CommandCallback createHostProvider(Context context) {
			// The host provider receives a Bundle holding a RegDeviceInfo under "deviceInfo", and
			// reads the registration host from its preference key and default.
			final Bundle bundle = new Bundle();
			bundle.putSerializable("deviceInfo", new RegDeviceInfo(context));
			return new PreferenceHostProvider(context, "registration", StringResources.registrationHostKey,
					StringResources.registrationHostDefault, bundle);
		}

		@Override
		public NetworkResponseProcessor createResponseProcessor(Response response, NetworkCommand.ResponseDelegate delegate) {
			return new ResponseCodeCommand(response, delegate);
		}
	}

	/**
	 * The session of a request that needs none: nothing is added to the URL or the connection.
	 */
	public static class DefaultSessionSetter implements ServerCommandBase.SessionSetter {

		@Override
		public void applySession(Uri.Builder builder) {
		}

		@Override
		public void applySession(URLConnection connection) {
		}
	}

	/**
	 * Behaves like DefaultSessionSetter, but its methods declare BadSessionException.
	 */
	public static class NoOpCommandCallbacks implements ServerCommandBase.SessionSetter {

		@Override
		public void applySession(Uri.Builder builder) throws BadSessionException {
			//no-op
		}

		@Override
		public void applySession(URLConnection connection) throws BadSessionException {
			//no-op
		}
	}

	public static class DefaultApiInterface implements ProtocolAnnotation.ApiInterface {

		@Override
		public String getTokenType() {
			// No token type is reported.
			return null;
		}

		@SuppressWarnings("NullableProblems")
		@Override
		public ProtocolAnnotation.ApiFactory getApiFactory() {
			// Each call returns a new RegistrationApiFactory.
			return new RegistrationApiFactory();
		}
	}
}
