package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.view.AutoRotateImageView;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.FileType;
import ru.pelraro.mailbox.content.UploadType;
import ru.pelraro.uikit.utils.ViewTouchAreaUtils;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;
import ru.pelraro.utils.FileUtils;

/**
 * Binds attachment views for files and money cards. File bindings reset every view they touch, so
 * a recycled holder carries nothing over from its previous attachment.
 */
public class AttachmentViewBinder {

    private final Context context;
    private final int maxWidth;
    private final int thumbnailHeight;
    private final int thumbnailWidth;
    private FileTypeResolver fileTypeResolver;
    private final AttachPreviewLoader previewLoader;

    public AttachmentViewBinder(Context context, MailImageLoader attachmentImageLoader) {
        this.context = context;
        fileTypeResolver = new FileTypeResolver();
        Resources resources = context.getResources();

        maxWidth = resources.getDimensionPixelSize(R.dimen.attachment_max_width);
        thumbnailHeight = resources.getDimensionPixelSize(R.dimen.attachment_height);
        thumbnailWidth = resources.getDimensionPixelSize(R.dimen.attachment_width);

        previewLoader = new AttachPreviewLoader(attachmentImageLoader);
    }

    /**
     * Creates the holder once per view and caches it in the view tag, so later binds of a recycled
     * view reuse the same lookups.
     */
    public void bind(View view, AttachInformation attach) {
        FileViewHolder holder = (FileViewHolder) view.getTag();
        if (holder == null) {
            holder = new FileViewHolder(view);
            view.setTag(holder);
        }

        bindHolder(holder, attach);
    }

    public void bindHolder(FileViewHolder holder, AttachInformation attach) {
        // The attachment's hash is stored on the item view so other code can tell which attachment
        // the view currently shows.
        final int hashCode = attach.hashCode();
        holder.itemView.setTag(R.id.attach_hash_tag, hashCode);
        bindFileInfo(holder, attach);
        loadPreview(holder, attach);
    }

    private void bindFileInfo(FileViewHolder holder, AttachInformation attach) {
        // Layout params are replaced on every bind so the container returns to the fixed thumbnail
        // size, whatever size a previous bind left behind.
        holder.internalContainer.setLayoutParams(
                new RelativeLayout.LayoutParams(thumbnailWidth, thumbnailHeight));
        bindFileType(holder, attach);
        // The frame is hidden on every bind, so any state set on it elsewhere does not survive a
        // rebind.
        holder.frame.setVisibility(View.INVISIBLE);
        bindUploadTag(holder, attach);

        // With a thumbnail, only the size label is shown. Without one, a text block with size,
        // base name and extension stands in for the preview.
        if (attach.hasThumbnail()) {
            holder.fileSize.setVisibility(View.VISIBLE);
            holder.unknownInfoContainer.setVisibility(View.GONE);
            final String fileSizeText = formatFileSize(attach);
            holder.fileSize.setText(fileSizeText);
        } else {
            holder.fileSize.setVisibility(View.GONE);
            holder.unknownInfoContainer.setVisibility(View.VISIBLE);
            final String fileSizeText = formatFileSize(attach);
            holder.unknownFileSize.setText(fileSizeText);
            holder.unknownFileName.setText(FileUtils.getNameWithoutExtension(attach.getFullName()));
            holder.unknownFileExtension.setText(formatFileName(attach));
        }
    }

    /**
     * A card counts as final when it is expired or no longer pending. A final card shows the fade
     * mask, and its action view is hidden with its click listener and enlarged touch area removed.
     */
    void bindMoneyWithFade(MoneyViewHolder holder, AttachMoneyViewModel model) {
        fillMoneyFields(holder, model);
        boolean isFinal = isMoneyFinal(model);
        holder.fadeMask.setVisibility(isFinal ? View.VISIBLE : View.GONE);
        holder.actionView.setVisibility(!isFinal ? View.VISIBLE : View.GONE);
        if (isFinal) {
            holder.actionView.setOnClickListener(null);
            ViewTouchAreaUtils.clearTouchArea(holder.actionView);
        }
    }

    /**
     * Unlike the faded variant, the action view always stays visible and keeps its listener, even
     * on a final card.
     */
    void bindMoneyWithoutFade(MoneyViewHolder holder, AttachMoneyViewModel model) {
        fillMoneyFields(holder, model);
        boolean isFinal = isMoneyFinal(model);
        holder.fadeMask.setVisibility(isFinal ? View.VISIBLE : View.GONE);
        holder.actionView.setVisibility(View.VISIBLE);
    }

    private void fillMoneyFields(MoneyViewHolder holder, AttachMoneyViewModel model) {
        // The card type string is kept as a view tag so the card kind can be read back from the
        // view.
        holder.itemView.setTag(R.id.attach_money_tag_id, model.getCardType().toString());
        holder.thumbnail.setImageResource(model.getCardType().getRes());
        holder.amount.setText(model.getAmount() + " " + model.getCurrency().getSymbol());
    }

    private boolean isMoneyFinal(AttachMoneyViewModel model) {
        // Any transaction state other than PENDING counts as final, even if the card has not
        // expired.
        return model.isExpired() || model.getTransactionState() != AttachMoneyViewModel.TransactionState.PENDING;
    }

    private String formatFileSize(AttachInformation attach) {
        return FileUtils.formatFileSize(context, attach.getFileSizeInBytes());
    }

    private String formatFileName(AttachInformation attach) {
        return FileUtils.getExtension(attach.getFullName());
    }

    /**
     * A new callback is made per bind and tied to this holder. The preview is requested at the
     * thumbnail height and capped at the maximum width.
     */
    private void loadPreview(final FileViewHolder holder, AttachInformation attachInformation) {
        PreviewLoadCallback callback = new PreviewLoadCallback(context, holder);
        previewLoader.load(attachInformation, callback, context, getThumbnailHeight(), getMaxWidth());
    }

    private int getThumbnailHeight() {
        return thumbnailHeight;
    }

    private int getMaxWidth() {
        return maxWidth;
    }

    private void bindUploadTag(FileViewHolder holder, AttachInformation attach) {
        boolean isAttachLink = AttachmentHelper.isAttachLink(attach);
        boolean isCloudUpload = AttachmentHelper.isCloudAttach(attach);
        boolean isCloudAttach = AttachmentHelper.isCloudStockAttach(attach);
        // Cloud upload type is checked first and takes precedence: it always shows the chain icon,
        // even when the link or cloud helpers also match.
        if (attach.getUploadType() == UploadType.CLOUD) {
            holder.attachLinkIcon.setTag(context.getString(R.string.tag_attach_cloud));
            holder.attachLinkIcon.setVisibility(View.VISIBLE);
            holder.attachLinkIcon.setImageResource(R.drawable.ic_attach_chain);
        } else if (isAttachLink || isCloudUpload || isCloudAttach) {
            // The tag tells link attachments apart from cloud ones, even though both share the
            // cloud icon.
            holder.attachLinkIcon.setTag(context.getString(isAttachLink ? R.string.tag_attach_link : R.string.tag_attach_cloud));
            holder.attachLinkIcon.setVisibility(View.VISIBLE);
            holder.attachLinkIcon.setImageResource(R.drawable.ic_attach_cloud);
        } else {
            // An empty tag and INVISIBLE (not GONE) keep the layout stable when there is no badge.
            holder.attachLinkIcon.setTag("");
            holder.attachLinkIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void bindFileType(FileViewHolder holder, AttachInformation attach) {
        FileType fileType = fileTypeResolver.resolve(AttachmentHelper.getExtension(attach), context);

        holder.thumbnail.setBackgroundResource(fileType.getBackground());
        // The previous image is cleared so a recycled view does not show an old preview before the
        // new one loads.
        holder.thumbnail.setImageDrawable(null);
        holder.unknownInfoContainer.setBackgroundResource(fileType.getTextInfoBackground());

        // For unsupported formats the type icon is replaced by the bare extension text.
        if (AttachmentHelper.isUnsupportedAttachFormat(context, attach)) {
            holder.icon.setVisibility(View.INVISIBLE);
            holder.defaultExtension.setVisibility(View.VISIBLE);
            holder.defaultExtension.setText(getDisplayExtension(attach));
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(fileType.getRes());
            holder.defaultExtension.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Возвращает расширение файла, отображаемое пользователю. Показываемое расширение не содержит
     * точки, разделяющей имя/расширение.
     *
     * @param attach информация про вложение
     * @return отображаемое расширение файла
     */
    public static String getDisplayExtension(AttachInformation attach) {
        // Only the first dot is removed, for example ".pdf" becomes "pdf". A dot later in the
        // string is kept.
        String extension = AttachmentHelper.getExtension(attach);
        return extension.replaceFirst("\\.", "");
    }

    public static class FileViewHolder extends BaseAttachmentViewHolder {
        public final ImageView icon;
        public final ImageView attachLinkIcon;
        public final TextView fileSize;
        public final ViewGroup unknownInfoContainer;
        public final TextView unknownFileSize;
        public final TextView unknownFileName;
        public final TextView unknownFileExtension;
        public final TextView defaultExtension;
        public final ViewGroup internalContainer;
        public final View frame;

        public FileViewHolder(View itemView) {
            super(itemView);
            icon = ((ImageView) itemView.findViewById(R.id.attachment_icon));
            attachLinkIcon = ((ImageView) itemView.findViewById(R.id.attachment_attachlink_icon));
            fileSize = ((TextView) itemView.findViewById(R.id.media_file_size));
            unknownInfoContainer = ((ViewGroup) itemView.findViewById(R.id.unknown_file_info_container));
            unknownFileSize = ((TextView) itemView.findViewById(R.id.unknown_file_size));
            unknownFileName = ((TextView) itemView.findViewById(R.id.unknown_file_name));
            unknownFileExtension = ((TextView) itemView.findViewById(R.id.unknown_file_extension));
            defaultExtension = ((TextView) itemView.findViewById(R.id.preview_default_extension));
            internalContainer = ((ViewGroup) itemView.findViewById(R.id.attach_internal));
            frame = (itemView.findViewById(R.id.attachment_frame));
        }
    }

    public static class MoneyViewHolder extends BaseAttachmentViewHolder {
        public final TextView amount;
        public final View fadeMask;
        public final View actionView;

        public MoneyViewHolder(View itemView, AttachmentsAdapter.MoneyCardListener listener) {
            super(itemView);
            amount = ((TextView) itemView.findViewById(R.id.money_amount));
            fadeMask = itemView.findViewById(R.id.fade_mask);
            actionView = MoneyCardFactory.createActionView(this, listener);
        }
    }

    public abstract static class BaseAttachmentViewHolder extends RecyclerView.ViewHolder {
        public final AutoRotateImageView thumbnail;

        public BaseAttachmentViewHolder(View itemView) {
            super(itemView);
            thumbnail = ((AutoRotateImageView) itemView.findViewById(R.id.attachment_thumbnail));
        }
    }

    /**
     * Non-image attachments always count as loaded. Images count as loaded only when a bitmap is
     * actually present.
     */
    public static boolean isThumbnailLoaded(View view, AttachInformation attach) {
        boolean isLoaded = true;
        if (AttachmentHelper.isImage(attach)) {
            ImageView thumbnail = ((ImageView) view.findViewById(R.id.attachment_thumbnail));
            Drawable drawable = thumbnail.getDrawable();
            isLoaded = drawable != null;
            if (isLoaded) {
                // A two-layer TransitionDrawable is a crossfade, and its second layer (index 1) is
                // the one checked as the target image.
                boolean containsCrossfadedDrawable = drawable instanceof TransitionDrawable && ((TransitionDrawable) drawable).getNumberOfLayers() == 2;
                if (containsCrossfadedDrawable) {
                    isLoaded = isBitmapLoaded(((TransitionDrawable) drawable).getDrawable(1));
                } else {
                    isLoaded = isBitmapLoaded(drawable);
                }
            }
        }
        return isLoaded;
    }

    /**
     * True only for a BitmapDrawable whose bitmap is not null. Any other drawable type counts as
     * not loaded.
     */
    private static boolean isBitmapLoaded(Drawable drawable) {
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }
}
