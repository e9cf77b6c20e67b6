/*
 * Checks whether the email given as params belongs to any system contact, running on the "IPC"
 * single-command executor. onExecute delegates to checkContactPresence, which first checks
 * READ_CONTACTS: when permission is granted it scans the system contacts and reports a match,
 * otherwise it skips the lookup and flags that permission is needed.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;

public class ContactCheckCommand extends Command<String, ContactCheckCommand.ContactCheckResult> {

    private Context context;

    public ContactCheckCommand(Context context, String email) {
        super(email);
        this.context = context;
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("IPC");
    }

    protected ContactCheckResult checkContactPresence(CommandContext context) {
        if (hasReadContactsPermission()) {
            boolean result = false;
            for (Contact contact : SystemContactsProviderHelper.getSystemContacts(this.context, true, false)) {
                // Exact, case-sensitive equals; null params never match, so the scan then reports
                // no contact.
                if (getParams() != null && getParams().equals(contact.getEmail())) {
                    result = true;
                    break;
                }
            }
            // needsPermission is false because the lookup ran; contactFound is true only if some
            // contact's email matched, and the loop stops at the first match.
            return new ContactCheckResult(false, result);
        }
        // Without permission contactFound is false only because nothing was read, not because the
        // contact is known to be absent.
        return new ContactCheckResult(true, false);
    }

    protected boolean hasReadContactsPermission() {
        return Permission.READ_CONTACTS.isGranted(context);
    }

    @Override
    protected Object onExecute(CommandContext commandContext) {
        return checkContactPresence(commandContext);
    }

    /**
     * Two flags: needsPermission true means the lookup was skipped, and contactFound can then only
     * be false.
     */
    public static class ContactCheckResult {
        private final boolean needsPermission;
        private final boolean contactFound;

        public ContactCheckResult(boolean needsPermission, boolean contactFound) {
            this.needsPermission = needsPermission;
            this.contactFound = contactFound;
        }

        public boolean isNeedsPermission() {
            return needsPermission;
        }

        public boolean isContactFound() {
            return contactFound;
        }
    }
}
