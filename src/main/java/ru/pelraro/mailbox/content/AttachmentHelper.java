package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.Intent;

import com.my.mail.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.AppComponent;
import ru.pelraro.utils.FileUtils;

/**
 * Attachment file rules: where the prefetched file of a message's attachment lives, what kind of
 * attachment it is, and how files are copied and named.
 */
public final class AttachmentHelper {

    private static final int BUFFER_SIZE = 8192;

    private AttachmentHelper() {
    }

    /**
     * An attachment of a stored message with the message it belongs to, enough to find its
     * prefetched file.
     */
    public static class AttachFileInfo {

        private final String mLogin;
        private final String mMessageId;
        private final String mFrom;
        private final AttachInformation mAttach;

        public AttachFileInfo(String login, String messageId, String from, AttachInformation attach) {
            mLogin = login;
            mMessageId = messageId;
            mFrom = from;
            mAttach = attach;
        }
    }

    /**
     * The file an attachment of a message is prefetched to: in the account's attachments, in a
     * folder of the message (its sender and id).
     */
    public static File getAttachPrefetchedFile(Context context, String login, String messageId, String from,
                                               AttachInformation attach) {
        String folder = FileUtils.sanitizeFileName(from + "_" + messageId);
        return AppComponent.get(context).getAttachmentFile(login, folder, FileUtils.sanitizeFileName(attach.getFullName()));
    }

    /**
     * The prefetched file of the attachment, or null when it was not prefetched.
     */
    @Nullable
    public static File getAttachPrefetchedFile(Context context, AttachFileInfo info) {
        File file = getAttachPrefetchedFile(context, info.mLogin, info.mMessageId, info.mFrom, info.mAttach);
        return file.exists() ? file : null;
    }

    public static boolean isAttachPrefetched(Context context, String login, String messageId, String from, Attach attach) {
        return getAttachPrefetchedFile(context, login, messageId, from, attach).exists();
    }

    public static String getAttachPrefetchLocalPath(Context context, MailMessageContent message, Attach attach) {
        return getAttachPrefetchedFile(context, message.getAccount(), message.getId(), message.getFrom(), attach).getAbsolutePath();
    }

    /**
     * Deletes the files of the account's queued messages that were copied into its attachments
     * folder; the folders of prefetched attachments stay.
     */
    public static void clearRemoteAttachmentsFolder(Context context, String login) {
        File dir = AppComponent.get(context).getAttachmentsDir(login);
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Copies all of the input to the output and closes both.
     */
    public static void copyStreamToStream(InputStream in, FileOutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * The name with a number before its extension: "a.txt" and 2 give "a (2).txt".
     */
    public static String getNumberFileName(String fileName, int number) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0
                ? fileName.substring(0, dot) + " (" + number + ")" + fileName.substring(dot)
                : fileName + " (" + number + ")";
    }

    public static String getExtension(AttachInformation attach) {
        return FileUtils.getExtension(attach.getFullName());
    }

    public static boolean isImage(AttachInformation attach) {
        String contentType = attach.getContentType();
        return contentType != null && contentType.startsWith("image/");
    }

    public static boolean isAttachLink(AttachInformation attach) {
        return attach instanceof AttachLink;
    }

    public static boolean isCloudAttach(AttachInformation attach) {
        return attach instanceof AttachCloud;
    }

    public static boolean isCloudStockAttach(AttachInformation attach) {
        return attach instanceof AttachCloudStock;
    }

    /**
     * True when no app on the device opens files of the attachment's type.
     */
    public static boolean isUnsupportedAttachFormat(Context context, AttachInformation attach) {
        Intent view = new Intent(Intent.ACTION_VIEW).setType(attach.getContentType());
        return view.resolveActivity(context.getPackageManager()) == null;
    }

    /**
     * "N attachments, size" for the attachments and money transfers of a message being written;
     * the size is that of the files.
     */
    public static String getAttachmentsLabelText(Context context, int count, List<MailAttacheEntry> attaches) {
        long size = 0;
        for (MailAttacheEntry attach : attaches) {
            size += attach.getSize();
        }
        return context.getResources().getQuantityString(R.plurals.attachments_label, count, count,
                FileUtils.formatFileSize(context, size));
    }
}
