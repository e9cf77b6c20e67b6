/*
 * Shows a list dialog of actions for an attachment and runs the chosen one against the target
 * fragment. onCreate fills an ordered list of label–action pairs, and onCreateDialog turns the
 * labels into the dialog rows. A tap's row index picks the matching pair, and its action runs on
 * the target fragment cast to AttachmentsGalleryHost. Open, Share and Save as each build an event
 * and pass it to host.executeAccessEvent, while Save and Save to cloud call host methods directly.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.attachmentsgallery.AttachFragment;
import ru.pelraro.ui.attachmentsgallery.AttachmentsGalleryHost;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;

public class AttachActionsDialog extends AbstractAccessDialogFragment {

    /**
     * Filled in onCreate before onCreateDialog reads it. Its order is the row order of the dialog,
     * and ActionClickListener indexes it by row position.
     */
    private ActionList actions;
    /**
     * One stateless transformer shared by all instances; it maps each ActionItem to its label for
     * the dialog rows.
     */
    private static final Transformer<ActionItem, String> LABEL_TRANSFORMER = new ActionLabelTransformer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actions = new ActionList();
        // Insertion order fixes the rows: Save is row 0, Save as row 1, Share row 2, Open row 3.
        actions.items.add(new ActionItem(getString(R.string.action_image_save), new SaveAction()));
        actions.items.add(new ActionItem(getString(R.string.action_image_save_as), new SaveAsAction()));
        actions.items.add(new ActionItem(getString(R.string.action_image_share), new ShareAction()));
        actions.items.add(new ActionItem(getString(R.string.action_image_open), new OpenAction()));
        addCloudActionIfSupported();
    }

    private void addCloudActionIfSupported() {
        if (CommonDataManager.from(getContext()).isFeatureSupported(MailFeature.SAVE_TO_CLOUD) &&
                isCloudFlavorBuild()) {
            actions.items.add(new ActionItem(getString(R.string.action_image_save_to_cloud), new SaveToCloudAction()));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilderFactory.AlertBuilder builder = new DialogBuilderFactory.AlertBuilder(getActivity());
        // The labels come from the same list the listener indexes, so the clicked position always
        // matches the list index.
        builder.setItems(actions.getLabelArray(), new ActionClickListener());
        return builder.build().createDialog();
    }

    private static boolean isCloudFlavorBuild() {
        return "flavor_b".equals("flavor_a");
    }

    private static class ActionLabelTransformer implements Transformer {
        @Override
        public Object transform(Object o) {
            // The cast assumes every collected element is an ActionItem, which holds because only
            // ActionList.items is passed in.
            return getLabel((ActionItem) o);
        }

        public String getLabel(ActionItem item) {
            return item.label;
        }
    }

    private class ActionClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped row, so for example 2 selects the ShareAction item.
            ActionItem item = actions.items.get(which);
            // The target fragment must implement AttachmentsGalleryHost or this cast throws
            // ClassCastException. If no target is set, null is handed to an action that
            // dereferences it.
            AttachmentsGalleryHost attachmentsGalleryHost = (AttachmentsGalleryHost) getTargetFragment();
            item.action.perform(attachmentsGalleryHost);
        }
    }

    private static final class ActionList {

        private final List<ActionItem> items = new ArrayList<>();

        private List<String> getLabels() {
            // collect applies the transformer to each item in list order; the result is copied
            // into a fresh ArrayList.
            return new ArrayList<>(CollectionUtils.collect(items, LABEL_TRANSFORMER));
        }

        private String[] getLabelArray() {
            List<String> labels = getLabels();
            // The array is presized to the label count, so toArray fills it in place.
            return labels.toArray(new String[labels.size()]);
        }
    }

    private static final class ActionItem {
        private final String label;
        private final AttachAction action;

        private ActionItem(String label, AttachAction action) {
            this.label = label;
            this.action = action;
        }
    }

    /**
     * One implementation per dialog row; it receives the host that performs the actual work.
     */
    private interface AttachAction {
        void perform(AttachmentsGalleryHost host);
    }

    private static final class SaveToCloudAction implements AttachAction {

        @Override
        public void perform(@NonNull AttachmentsGalleryHost host) {
            host.saveToCloud();
        }
    }

    private static final class OpenAction implements AttachAction {

        @Override
        public void perform(@NonNull AttachmentsGalleryHost host) {
            // The event wraps the host so the open runs through the host's access mechanism, not
            // inline.
            host.executeAccessEvent(new AttachFragment.OpenAttachEvent(host));
        }
    }

    private static final class ShareAction implements AttachAction {

        @Override
        public void perform(@NonNull AttachmentsGalleryHost host) {
            host.executeAccessEvent(new AttachFragment.ShareAttachEvent(host));
        }
    }

    private static final class SaveAsAction implements AttachAction {

        @Override
        public void perform(@NonNull AttachmentsGalleryHost host) {
            host.executeAccessEvent(new AttachFragment.SaveAsAttachEvent(host));
        }
    }

    private static final class SaveAction implements AttachAction {

        @Override
        public void perform(@NonNull AttachmentsGalleryHost host) {
            // The target directory is the download directory that AppComponent resolves from the
            // host's context.
            host.saveFile(AppComponent.from(host.getContext()).getDownloadDir());
        }
    }
}
