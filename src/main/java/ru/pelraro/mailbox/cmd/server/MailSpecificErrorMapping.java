/*
 * Builds a status-name mapping that labels every nested class of MailCommandStatus, plus
 * CommandStatus.FOLDER_ACCESS_DENIED, as MAIL_SPECIFIC_ERROR. The class list is assembled first
 * and then turned into one entry per class.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.utils.AddressArrays;

public class MailSpecificErrorMapping extends StatusNameMapper.ClassMapping {

	public MailSpecificErrorMapping() {
		super(buildErrorEntries(getErrorClasses()));
	}

	private static Class<?>[] getErrorClasses() {
		return AddressArrays.merge(MailCommandStatus.class.getClasses(),
				new Class[]{CommandStatus.FOLDER_ACCESS_DENIED.class});
	}

	private static Entry[] buildErrorEntries(final Class<?>[] errorClasses) {
		final List<Entry> errors = new ArrayList<Entry>();
		for (Class<?> cls : errorClasses) {
			errors.add(new Entry(cls, "MAIL_SPECIFIC_ERROR"));
		}
		return errors.toArray(new Entry[errors.size()]);
	}

}
