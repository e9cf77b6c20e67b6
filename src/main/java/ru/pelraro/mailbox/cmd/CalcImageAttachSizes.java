/*
 * Estimates the total size of a set of attachments at each ScaleSize. The constructor queues one
 * ScaleImageCommand per scale for every attachment whose content type contains "image", and one
 * NotImageAttachCommand for each other attachment. As each subcommand finishes, onExecuteCommand
 * routes its result into one shared AttachScalesData. Image results are stored per scale through
 * logScaleResult, which also sends an analytics event. Non-image entries are added unchanged to
 * every scale's bucket. getResult returns that same object, so its totals are complete only after
 * all subcommands have run.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.ActionListDialog.ActionItem;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.content.MailAttachEntryWrapper;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;

public class CalcImageAttachSizes extends BaseMailboxCommand {
    private final AttachScalesData scalesData = new AttachScalesData();

    @Override
    public Object getResult() {
        return getScalesData();
    }

    public CalcImageAttachSizes(Context context, MailboxContext mailboxContext, List<MailAttacheEntry> attachEntries) {
        super(context, mailboxContext);

        for (MailAttacheEntry attach : attachEntries) {
            final String attachContentType = attach.getContentType();
            // A substring test, so "image/png" matches, and a null type counts as non-image.
            if (attachContentType != null && attachContentType.contains("image")) {
                for (ScaleSize size : ScaleSize.values()) {
                    // a wrapped entry is scaled through its original entry
                    final ScaleImageCommand.ImageSizeParams params = new ScaleImageCommand.ImageSizeParams(attach instanceof MailAttachEntryWrapper
                            ? ((MailAttachEntryWrapper) attach).getWrappedEntry() : attach, size);
                    addCommand(new ScaleImageCommand(context, params));
                }
            } else {
                addCommand(new NotImageAttachCommand(attach));
            }
        }
    }

    public synchronized AttachScalesData getScalesData() {
        return scalesData;
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        // Timing brackets the superclass call, so procTime is the subcommand's run time in
        // milliseconds.
        Date start = new Date();
        T result = super.onExecuteCommand(command, context);
        // A null result leaves scalesData unchanged, so that attachment adds nothing to any
        // bucket.
        if (result != null) {
            if (command instanceof ScaleImageCommand) {
                ScaleSize scaleSize = ((ScaleImageCommand.ImageSizeParams) (command.getParams())).getScaleSize();
                double scaledSize = ((ScaleImageCommand.ImageSizeResult) result).getSize();
                // The sample size becomes scaleFlag; AttachScalesData treats 1 as an image left
                // unscaled.
                int scaleFlag = ((ScaleImageCommand.ImageSizeResult) result).getSampleSize();
                logScaleResult(scaleSize, scaledSize, ((ScaleImageCommand.ImageSizeParams) command.getParams()).getAttach(), scaleFlag, new Date().getTime() - start.getTime());
            } else if (command instanceof NotImageAttachCommand) {
                scalesData.addNotImageAttach((MailAttacheEntry) result);
            }
        }
        return result;
    }

    @Analytics
    private void logScaleResult(ScaleSize scaleSize, double result, MailAttacheEntry entry, int scaleFlag, long procTime) {
        // The size is recorded before the analytics check, so exempt contexts still get complete
        // data.
        scalesData.addSize(scaleSize, result, entry, scaleFlag);
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Quality", String.valueOf(scaleSize));
        params.put("Attach_name", String.valueOf(entry.getFullName()));
        params.put("Processing_Time", String.valueOf(procTime));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("Compress_Image_State", params);
        }
    }

    /**
     * Returns its own entry as the result and runs on the "COMPUTATION" single executor, so
     * non-image attachments flow through the same path as scale commands.
     */
    private static class NotImageAttachCommand extends Command<MailAttacheEntry, MailAttacheEntry> {
        @Nullable
        @Override
        protected MailAttacheEntry onExecute(CommandContext context) {
            return getNotImageEntry(context);
        }

        NotImageAttachCommand(MailAttacheEntry mailAttacheEntry) {
            super(mailAttacheEntry);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext arbiter) {
            return arbiter.getSingleCommandExecutor("COMPUTATION");
        }

        @Nullable
        protected MailAttacheEntry getNotImageEntry(CommandContext context) {
            return getParams();
        }

    }

    /**
     * Each constant pairs a size value (0 for ACTUAL) with a label string resource and a tag
     * string resource.
     */
    public enum ScaleSize implements ActionItem {
        SMALL(480, R.string.scale_attach_small, R.string.resize_small),
        MEDIUM(960, R.string.scale_attach_medium, R.string.resize_medium),
        BIG(1920, R.string.scale_attach_big, R.string.resize_large),
        ACTUAL(0, R.string.actual, R.string.resize_actual);

        public int getSize() {
            return size;
        }

        /**
         * The enum field is mutable and shared by every user of the constant, so
         * setAttachScalesSizeKb changes what toString shows everywhere.
         */
        private double scaledSize;
        private int size;
        private int res;
        private int tag;


        private ScaleSize(int size, int res, int tags) {
            this.size = size;
            this.res = res;
            this.tag = tags;
        }

        @Override
        public String toString(Context mainActivity) {
            // The label string is formatted with the display number and unit derived from
            // scaledSize.
            return mainActivity.getResources().getString(res, toDisplaySize(scaledSize), getSizeUnit(mainActivity, scaledSize));
        }

        @Override
        public String getTag(Context context) {
            return context.getResources().getString(tag);
        }

        @Override
        public int getIconResId() {
            return 0;
        }

        @Override
        public int getId() {
            return this.ordinal();
        }

        private double toDisplaySize(double sizeKb) {
            return sizeKb > 1024 ? sizeKb / 1024 : sizeKb;
        }

        public void setAttachScalesSizeKb(double attachScalesSizeKb) {
            // Stores the input divided by 1024. For example, 2097152 stores 2048, and
            // toDisplaySize then shows 2 with the megabytes unit; 512000 stores 500 and shows 500
            // kilobytes.
            this.scaledSize = attachScalesSizeKb / 1024;
        }

        private String getSizeUnit(Context context, double scaledSizeMb) {
            return context.getString(scaledSizeMb > 1024 ? R.string.megobytes : R.string.kilobytes);
        }
    }

    public static class AttachScalesData implements Serializable {
        private static final long serialVersionUID = -7036934239628052915L;

        /**
         * Every ScaleSize has a bucket from the map initializer, so this lookup never returns
         * null.
         */
        public void addSize(ScaleSize size, double result, MailAttacheEntry attach, int scaleFlag) {
            ScaleBucket scaleBucket = mScaleDimensions.get(size);
            scaleBucket.addSize(result);
            // Non-ACTUAL entries are wrapped with the sample size and the size truncated to long;
            // ACTUAL keeps the original entry.
            scaleBucket.addScaleAttachments(size != ScaleSize.ACTUAL ? new MailAttachEntryWrapper(attach, scaleFlag, (long) result) : attach);
            // The flag becomes true once any non-ACTUAL image in the bucket has a sample size
            // other than 1, and nothing here resets it.
            if (!scaleBucket.isHasScale() && scaleFlag != 1 && size != ScaleSize.ACTUAL) {
                // this is not actual size and not all is compressed
                scaleBucket.setHasScale(true);
            }
        }

        public double getScaledSize(ScaleSize size) {
            return mScaleDimensions.get(size).getSize();
        }

        public List<MailAttacheEntry> getScaledAttachEntry(ScaleSize size) {
            return mScaleDimensions.get(size).getScaleAttachments();
        }

        /**
         * The instance initializer puts one empty bucket per constant, so each lookup by ScaleSize
         * finds a bucket.
         */
        Map<ScaleSize, ScaleBucket> mScaleDimensions = new HashMap<ScaleSize, ScaleBucket>() {
            {
                put(ScaleSize.SMALL, new ScaleBucket());
                put(ScaleSize.MEDIUM, new ScaleBucket());
                put(ScaleSize.BIG, new ScaleBucket());
                put(ScaleSize.ACTUAL, new ScaleBucket());
            }
        };

        public boolean isAttachHasScale(ScaleSize size) {
            return mScaleDimensions.get(size).isHasScale();
        }

        /**
         * Non-image attachments add their full size to every bucket, including ACTUAL, so each
         * total covers all attachments.
         */
        public void addNotImageAttach(MailAttacheEntry notImage) {
            for (ScaleBucket scaleBucket : mScaleDimensions.values()) {
                scaleBucket.addScaleAttachments(notImage);
                scaleBucket.addSize(notImage.getSize());
            }
        }

        /**
         * True when at least one bucket holds an image whose sample size is not 1.
         */
        public boolean hasScaledAttachments() {
            for (ScaleBucket bucket : mScaleDimensions.values()) {
                if (bucket.isHasScale()) {
                    return true;
                }
            }
            return false;
        }

        private static class ScaleBucket implements Serializable {
            private static final long serialVersionUID = -3906615153781811354L;
            private double mSize;
            private boolean hasScale;
            private List<MailAttacheEntry> mScaleAttachments = new ArrayList<MailAttacheEntry>();

            public double getSize() {
                return mSize;
            }

            public void addSize(double add) {
                mSize += add;
            }

            public boolean isHasScale() {
                return hasScale;
            }

            public void setHasScale(boolean hasScale) {
                this.hasScale = hasScale;
            }

            public List<MailAttacheEntry> getScaleAttachments() {
                return mScaleAttachments;
            }

            public void addScaleAttachments(MailAttacheEntry attach) {
                mScaleAttachments.add(attach);
            }
        }
    }
}
