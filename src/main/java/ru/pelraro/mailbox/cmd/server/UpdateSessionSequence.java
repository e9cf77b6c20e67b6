/*
 * Composite command holding a single step that updates the session from the given mailbox profile.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.UpdateSessionWithProfileCmd;
import ru.pelraro.mailbox.content.MailboxProfile;

public class UpdateSessionSequence extends CompositeCommand {

	public UpdateSessionSequence(Context context, MailboxProfile profile) {
		addCommand(new UpdateSessionWithProfileCmd(context, profile));
	}
}
