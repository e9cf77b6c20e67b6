/*
 * Shares a mail's downloaded attachments with an app the user picks. The attachment list, message
 * id and sender go to the base save event. When the save succeeds, onSuccessComplete gets the
 * command, whose result maps keys to saved files. It turns each file into a URI and opens the
 * system chooser with one multi-item send intent.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AttachInformation;

/**
 * Downloads every attachment of a mail and hands the files to the app the user picks to share
 * them with.
 */
public class ShareAllAttachesEvent<T extends BaseMailboxFragment> extends AbstractSaveAttachesEvent<T> {

    private static final long serialVersionUID = -4407538937153322914L;

    public ShareAllAttachesEvent(T fragment, Collection<AttachInformation> attaches, String msgId, String from) {
        super(fragment, attaches, msgId, from);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccessComplete(T fragment, Command command, String dirForSaving) {
        // Only the map's values are used: every saved file becomes one stream entry, and the keys
        // play no part in sharing.
        Map<String, File> files = (Map<String, File>) ((CommandStatus<?>) command.getResult()).getData();
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files.values()) {
            uris.add(Uri.fromFile(file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // A wildcard type lets attachments of different kinds travel in one share.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Lets the receiving app read the streamed files.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivity(Intent.createChooser(intent, null));
    }
}
