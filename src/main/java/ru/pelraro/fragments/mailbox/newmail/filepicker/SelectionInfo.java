/*
 * Keeps a running count and byte total of the picker's selected thumbnails: each select adds one
 * item and its file length, each deselect takes them back out, and reset sets both to zero.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import java.io.File;
import java.io.Serializable;

/**
 * How many thumbnails of the picker are selected and how many bytes their files take.
 */
public class SelectionInfo implements Serializable {

    private static final long serialVersionUID = -3409520846551211012L;

    private int totalItems;
    private long totalSize;

    public void itemSelected(ThumbnailViewModel item) {
        totalItems++;
        totalSize += sizeOf(item);
    }

    public void itemDeselected(ThumbnailViewModel item) {
        totalItems--;
        totalSize -= sizeOf(item);
    }

    public void reset() {
        totalItems = 0;
        totalSize = 0;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Uses the length of the file at the uri's path; a model with no uri or no path counts as 0
     * bytes, and File.length also gives 0 when no file exists at that path.
     */
    private static long sizeOf(ThumbnailViewModel item) {
        return item.getUri() == null || item.getUri().getPath() == null ? 0 : new File(item.getUri().getPath()).length();
    }
}
