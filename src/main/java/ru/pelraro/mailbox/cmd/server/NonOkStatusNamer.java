/*
 * Names a non-OK status by its class's simple name. For OK or null results it returns null and
 * remembers that such a result was seen.
 */
package ru.pelraro.mailbox.cmd.server;

public class NonOkStatusNamer {

	private boolean sawOk;

	public String getStatusNameOf(Object result) {
		return getStatusName((CommandStatus<?>) result);
	}

	public String getStatusName(CommandStatus<?> result) {
		String res;

		if (result == null || result instanceof CommandStatus.OK) {
			sawOk = true;
			res = null;
		} else {
			res = result.getClass().getSimpleName();

		}
		return res;
	}

	public boolean isOkSeen() {
		return sawOk;
	}
}
