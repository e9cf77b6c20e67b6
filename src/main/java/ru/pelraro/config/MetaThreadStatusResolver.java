/*
 * Decides an account's meta-thread status from the domain part of its name. It tries three regular
 * expressions, each of which must match the whole domain, in a fixed order. If there is no domain
 * or no pattern matches, the default status given at construction is used.
 */
package ru.pelraro.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.regex.Pattern;

import ru.pelraro.mailbox.content.Configuration;

public class MetaThreadStatusResolver {

	private final Pattern forceEnabledPattern;
	private final Pattern forceDisabledPattern;
	private final Pattern useUiFlagPattern;
	private final Configuration.MetaThreadStatus defaultStatus;

	public MetaThreadStatusResolver(@NonNull Pattern forceEnabledPattern,
									@NonNull Pattern forceDisabledPattern,
									@NonNull Pattern useUiFlagPattern,
									Configuration.MetaThreadStatus defaultStatus) {
		this.forceEnabledPattern = forceEnabledPattern;
		this.forceDisabledPattern = forceDisabledPattern;
		this.useUiFlagPattern = useUiFlagPattern;
		this.defaultStatus = defaultStatus;
	}

	/**
	 * The order of checks decides precedence: forceEnabled, then useUiFlag, then forceDisabled. A
	 * domain matching both the enabled and disabled patterns therefore gets FORCE_ENABLED. A null
	 * or empty domain skips all checks and keeps defaultStatus.
	 */
	public Configuration.MetaThreadStatus resolveStatus(@NonNull String accountName) {
		Configuration.MetaThreadStatus status = defaultStatus;
		String domain = extractDomain(accountName);
		if (!TextUtils.isEmpty(domain)) {
			if (forceEnabledPattern.matcher(domain).matches()) {
				status = Configuration.MetaThreadStatus.FORCE_ENABLED;
			} else if (useUiFlagPattern.matcher(domain).matches()) {
				status = Configuration.MetaThreadStatus.USE_UI_FLAG;
			} else if (forceDisabledPattern.matcher(domain).matches()) {
				status = Configuration.MetaThreadStatus.FORCE_DISABLED;
			}
		}
		return status;
	}

	@Nullable
	private String extractDomain(@NonNull String name) {
		// A domain exists only when splitting on "@" gives exactly two parts. "x@y" gives "y" and
		// "@y" also gives "y". "x@" collapses to one part because split drops trailing empties,
		// and "x@y@z" gives three parts; both return null.
		String[] strings = name.split("@");
		return strings.length == 2 ? strings[1].trim() : null;
	}

}
