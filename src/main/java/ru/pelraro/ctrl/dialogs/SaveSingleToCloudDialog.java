/*
 * Saves one attachment to the cloud. The attachment stored under "ext_attach" becomes a
 * one-element collection for SaveToCloudDialog, whose snackbar anchors to R.id.snackbar_anchor,
 * uses duration 1500 and is worded with the single-file completion message naming the result
 * folder.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.annotation.IdRes;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.content.Attach;

public class SaveSingleToCloudDialog extends SaveToCloudDialog {

    @Override
    protected Collection<Attach> getAttaches() {
        ArrayList<Attach> attaches = new ArrayList<>();
        attaches.add(getArgumentAttach());
        return attaches;
    }

    @IdRes
    @Override
    protected int getAnchorId() {
        return R.id.snackbar_anchor;
    }

    @Override
    protected int getResultCode(SaveAttachmentsToCloudCommand.Result result) {
        // The base class uses this value as the snackbar duration; here it is 1500 whatever the
        // result.
        return 1500;
    }

    /**
     * Icon id 0 and the single-file progress message, with the attachment serialized under
     * "ext_attach", which getArgumentAttach reads.
     */
    public static SaveToCloudDialog newInstance(Attach attach) {
        SaveToCloudDialog dialog = new SaveSingleToCloudDialog();
        Bundle args = createArgsWithMessageId(0, R.string.saving_to_cloud_one);
        args.putSerializable("ext_attach", attach);
        dialog.setArguments(args);
        return dialog;
    }

    private Attach getArgumentAttach() {
        return (Attach) getArguments().getSerializable("ext_attach");
    }

    @Override
    protected String getCompletionMessage(SaveAttachmentsToCloudCommand.Result result) {
        // The result folder fills the message's format argument.
        return getString(R.string.save_to_cloud_completed_full_one, result.getFolder());
    }
}
