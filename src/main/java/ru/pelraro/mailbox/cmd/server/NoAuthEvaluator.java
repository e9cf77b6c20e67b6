/*
 * Turns a command status into a short string describing an authentication failure. BAD_SESSION and
 * NO_AUTH statuses yield their AuthFailureInfo, which a subclass describes either by login domain
 * or by account. Any other status, or one without failure info, returns null. It also sets a flag
 * that stays set for the evaluator's lifetime and is read through wasNoAuth.
 */
package ru.pelraro.mailbox.cmd.server;

import android.os.Bundle;
import android.text.TextUtils;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "NoAuthEvaluator", logLevel = Level.V)
public abstract class NoAuthEvaluator {

	private static final Log log = Log.getLog(NoAuthEvaluator.class);
	private boolean noAuthSeen;

	public String evaluate(Object result) {
		// Casts without a check, so a non-status object throws ClassCastException. Null passes
		// through, sets the flag and gives null.
		return evaluate((CommandStatus<?>) result);
	}

	public String evaluate(CommandStatus<?> result) {
		AuthFailureInfo auth;
		if (result instanceof CommandStatus.BAD_SESSION) {
			auth = ((CommandStatus.BAD_SESSION) result).getAuthFailureInfo();
		} else if (result instanceof CommandStatus.NO_AUTH) {
			auth = ((CommandStatus.NO_AUTH) result).getAuthFailureInfo();
		} else {
			auth = null;
		}
		if (auth == null) {
			noAuthSeen = true;
			return null;
		}

		return describeAuth(auth);
	}

	public boolean wasNoAuth() {
		return noAuthSeen;
	}

	protected abstract String describeAuth(AuthFailureInfo auth);

	public static class DomainEvaluator extends NoAuthEvaluator {
		@Override
		public String evaluate(Object result) {
			return super.evaluate((CommandStatus<?>) result);
		}

		@Override
		protected String describeAuth(AuthFailureInfo auth) {
			String login = auth.getLogin();
			// An empty or null login gives NO_LOGIN_SUPPLIED. A login that Authenticator rejects
			// with IllegalArgumentException is logged and gives BAD_LOGIN.
			return !TextUtils.isEmpty(login) ? extractDomain(login) : "NO_LOGIN_SUPPLIED";
		}

		private String extractDomain(String login) {
			String domain;
			try {
				domain = Authenticator.getDomain(login, (Bundle) null).toString();
			} catch (IllegalArgumentException  e) {
				log.w("Cant extract domain from enail", e);
				domain = "BAD_LOGIN";
			}
			return domain;
		}


	}

	public static class AccountEvaluator extends NoAuthEvaluator {
		@Override
		public String evaluate(Object result) {
			return super.evaluate((CommandStatus<?>) result);
		}

		@Override
		protected String describeAuth(AuthFailureInfo auth) {
			return auth.getAccount();
		}
	}
}
