package ru.pelraro.ctrl.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CalcImageAttachSizes.AttachScalesData;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes.ScaleSize;

/**
 * Offers the sizes the attached pictures can be sent in, each with the size the message would
 * take; the chosen size's attachments go back to the target as "extra_scaled_attachments".
 */
public class AttachScaleDialog extends ActionListDialog {

    /**
     * The most the attachments of a message may take when they are not uploaded to the cloud.
     */
    private static final long MAX_ATTACHMENTS_SIZE = 26214400L;

    @Override
    protected void onItemResult(Intent resultIntent, int item) {
        ScaleSize size = (ScaleSize) resultIntent.getSerializableExtra("extra_item_click_action");
        AttachScalesData data = (AttachScalesData) getArguments().getSerializable("scales_data");
        resultIntent.putExtra("extra_scaled_attachments", new ArrayList<>(data.getScaledAttachEntry(size)));
    }

    /**
     * A size is offered when making the pictures that size changes them (the actual size always
     * is) and the message then fits the limit; with the cloud upload any size fits.
     */
    public static class Builder {

        private final AttachScalesData data;
        private final List<ScaleSize> options = new ArrayList<>();

        public Builder(AttachScalesData data, boolean cloudUploadSupported) {
            this.data = data;
            for (ScaleSize size : ScaleSize.values()) {
                double scaledSize = data.getScaledSize(size);
                boolean changes = size == ScaleSize.ACTUAL || data.isAttachHasScale(size);
                if (changes && (cloudUploadSupported || scaledSize <= MAX_ATTACHMENTS_SIZE)) {
                    size.setAttachScalesSizeKb(scaledSize);
                    options.add(size);
                }
            }
        }

        public boolean hasScaleOptions() {
            return !options.isEmpty();
        }

        public ActionListDialog create(@StringRes int titleResId) {
            AttachScaleDialog dialog = new AttachScaleDialog();
            Bundle args = new Bundle();
            args.putInt("title_res_id", titleResId);
            args.putSerializable("actions", options.toArray(new ScaleSize[options.size()]));
            args.putSerializable("scales_data", data);
            dialog.setArguments(args);
            return dialog;
        }
    }
}
