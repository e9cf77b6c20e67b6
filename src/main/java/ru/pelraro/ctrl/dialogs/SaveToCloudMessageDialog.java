/*
 * Saves several attachments to the cloud. They are taken from a message's ATTACHMENT-disposition
 * list or from a single attach, and stored as an ArrayList under "ext_attaches". The progress text
 * is a plural chosen by the attachment count. After saving, the number saved is compared with the
 * number requested: a full save gets duration 1500 and the full plural message, a partial one gets
 * 2750 and a message giving the saved count, the total and the folder. The snackbar anchors to the
 * activity's content view.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.IdRes;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;

public class SaveToCloudMessageDialog extends SaveToCloudDialog {

    @Override
    protected Collection<Attach> getAttaches() {
        return getArgumentAttaches();
    }

    @IdRes
    @Override
    protected int getAnchorId() {
        return android.R.id.content;
    }

    @Override
    protected int getResultCode(SaveAttachmentsToCloudCommand.Result result) {
        // Example: with 3 requested, 3 saved gives 1500 and 2 saved gives 2750.
        return result.getSavedAttaches().size() == getArgumentAttaches().size() ? 1500 : 2750;
    }

    public static SaveToCloudDialog newInstance(Resources res, MailMessageContent content) {
        SaveToCloudDialog dialog = new SaveToCloudMessageDialog();
        // Only ATTACHMENT-disposition entries are taken. They are copied into an ArrayList, which
        // is Serializable, before going into the bundle.
        Collection<Attach> attachList = content.getAttachList(Attach.Disposition.ATTACHMENT);
        String msg = res.getQuantityString(R.plurals.saving_to_cloud, attachList.size());
        Bundle args = createArgsWithMessageText(0, msg);
        args.putSerializable("ext_attaches", new ArrayList<>(attachList));
        dialog.setArguments(args);
        return dialog;
    }

    public static SaveToCloudDialog newInstance(Resources res, Attach attach) {
        SaveToCloudDialog dialog = new SaveToCloudMessageDialog();
        // The plural count is fixed at 1 for the single-attach form.
        String msg = res.getQuantityString(R.plurals.saving_to_cloud, 1);
        ArrayList<Attach> attachList = new ArrayList<>();
        attachList.add(attach);
        Bundle args = createArgsWithMessageText(0, msg);
        args.putSerializable("ext_attaches", new ArrayList<>(attachList));
        dialog.setArguments(args);
        return dialog;
    }

    private List<Attach> getArgumentAttaches() {
        // Unchecked cast back to the ArrayList written by newInstance.
        return (List<Attach>) getArguments().getSerializable("ext_attaches");
    }

    @Override
    protected String getCompletionMessage(SaveAttachmentsToCloudCommand.Result result) {
        if (result.getSavedAttaches().size() == getArgumentAttaches().size()) {
            return getResources().getQuantityString(R.plurals.save_to_cloud_completed_full, getArgumentAttaches().size(), result.getFolder());
        } else {
            // Example: 2 of 5 saved fills the format with 2, 5 and the folder.
            return getString(R.string.save_to_cloud_completed_part, result.getSavedAttaches().size(), getArgumentAttaches().size(), result.getFolder());
        }
    }
}
