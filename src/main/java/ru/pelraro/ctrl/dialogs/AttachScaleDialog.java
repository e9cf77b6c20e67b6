package ru.pelraro.ctrl.dialogs;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes.ScaleSize;

/**
 * Asks which size the pictures of a message are sent at. Each offered size shows how big the
 * message gets with it; the picked size's attachments come back as "extra_scaled_attachments".
 */
public class AttachScaleDialog extends ActionListDialog {

    private static final String EXTRA_DATA = "scale_data";
    private static final String EXTRA_TITLE_RES = "scale_title_res";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments().putString("title_string", getString(getArguments().getInt(EXTRA_TITLE_RES)));
    }

    @Override
    protected void onItemResult(Intent resultIntent, int item) {
        CalcImageAttachSizes.AttachScalesData data =
                (CalcImageAttachSizes.AttachScalesData) getArguments().getSerializable(EXTRA_DATA);
        ScaleSize size = (ScaleSize) getAdapter().getItem(item);
        resultIntent.putExtra("extra_scaled_attachments", new ArrayList<>(data.getScaledAttachEntry(size)));
    }

    /**
     * Offers the sizes that make some picture smaller, and the actual size only where the
     * attachments can go through the cloud.
     */
    public static class Builder {

        private final CalcImageAttachSizes.AttachScalesData mData;
        private final List<ScaleSize> mOptions = new ArrayList<>();

        public Builder(CalcImageAttachSizes.AttachScalesData data, boolean cloudUploadSupported) {
            mData = data;
            for (ScaleSize size : ScaleSize.values()) {
                if (size == ScaleSize.ACTUAL ? cloudUploadSupported : data.isAttachHasScale(size)) {
                    size.setAttachScalesSizeKb(data.getScaledSize(size));
                    mOptions.add(size);
                }
            }
        }

        public boolean hasScaleOptions() {
            for (ScaleSize size : mOptions) {
                if (size != ScaleSize.ACTUAL) {
                    return true;
                }
            }
            return false;
        }

        public ActionListDialog create(int titleRes) {
            AttachScaleDialog dialog = new AttachScaleDialog();
            Bundle args = new Bundle();
            args.putSerializable("actions", mOptions.toArray(new ScaleSize[mOptions.size()]));
            args.putSerializable(EXTRA_DATA, mData);
            args.putInt(EXTRA_TITLE_RES, titleRes);
            dialog.setArguments(args);
            return dialog;
        }
    }
}
