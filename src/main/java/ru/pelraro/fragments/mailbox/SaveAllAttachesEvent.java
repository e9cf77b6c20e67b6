/*
 * Saves every attachment of a mail into a device folder through the shared attachment-saving
 * event. On success it shows a snackbar naming the folder.
 */
package ru.pelraro.fragments.mailbox;

import com.my.mail.R;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.util.SnackbarFactory;

/**
 * Saves every attachment of a mail into a folder of the device and tells the user where they are.
 */
public class SaveAllAttachesEvent<T extends BaseMailboxFragment> extends AbstractSaveAttachesEvent<T> {

    private static final long serialVersionUID = 2705163498802573415L;

    public SaveAllAttachesEvent(T fragment, Collection<AttachInformation> attaches, String msgId, String from, String dirForSaving) {
        super(fragment, attaches, msgId, from, dirForSaving);
    }

    /**
     * By the time saving ends the fragment may be detached, and then no activity is available. In
     * that case the snackbar is skipped.
     */
    @Override
    public void onSuccessComplete(T fragment, Command command, String dirForSaving) {
        if (fragment.getActivity() != null) {
            // The folder path fills the placeholder of file_saved_in_folder.
            SnackbarFactory.from(fragment.getActivity())
                    .builder()
                    .setMessage(fragment.getString(R.string.file_saved_in_folder, dirForSaving))
                    .applyDefaults()
                    .show();
        }
    }
}
