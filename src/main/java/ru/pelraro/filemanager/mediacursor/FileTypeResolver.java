package ru.pelraro.filemanager.mediacursor;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Tells a file's {@link FileType} from its extension, through the system's MIME type table.
 */
public class FileTypeResolver {

    /**
     * @param extension the extension with or without its leading dot, e.g. ".pdf"
     */
    public FileType resolve(String extension, Context context) {
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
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
        if (mimeType.startsWith("text/") || mimeType.startsWith("application/")) {
            return FileType.DOCUMENT;
        }
        return FileType.UNKNOWN;
    }
}
