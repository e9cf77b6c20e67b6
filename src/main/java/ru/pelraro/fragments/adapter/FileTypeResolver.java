package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.util.Locale;

import ru.pelraro.mailbox.content.FileType;

/**
 * Tells the kind of an attachment (as its card draws it) from its extension, through the system's
 * MIME type table; archives are told apart from other documents.
 */
public class FileTypeResolver {

    public FileType resolve(String extension, Context context) {
        String ext = extension == null ? "" : (extension.startsWith(".") ? extension.substring(1) : extension);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        if (mimeType == null) {
            return FileType.UNKNOWN;
        }
        if (mimeType.startsWith("image/")) {
            return FileType.IMAGE;
        }
        if (mimeType.startsWith("video/") || mimeType.startsWith("audio/")) {
            return FileType.MEDIA;
        }
        if (mimeType.contains("zip") || mimeType.contains("rar") || mimeType.contains("compressed")
                || mimeType.contains("tar")) {
            return FileType.ARCHIVE;
        }
        if (mimeType.startsWith("text/") || mimeType.startsWith("application/")) {
            return FileType.DOCUMENT;
        }
        return FileType.UNKNOWN;
    }

    /**
     * Whether the type icon of a file with this extension is drawn against the top edge of its
     * card: the archive icon, whose zipper strip runs down from the card's top, is shown without
     * the top margin the other type icons keep.
     */
    public static boolean shouldRemoveTopMargin(String extension, Context context) {
        return new FileTypeResolver().resolve(extension, context) == FileType.ARCHIVE;
    }
}
