/*
 * Identifies one picked gallery file by its media id and its path. fromThumbnail builds it from a
 * ThumbnailInfo, and equals and hashCode let two infos for the same file stand for each other in
 * lists and sets.
 */
package ru.pelraro.filemanager;

import android.net.Uri;

import java.io.Serializable;

import ru.pelraro.filemanager.thumbsource.ThumbnailInfo;

/**
 * A picked gallery file: its media id and its path. Two infos are the same pick when both match.
 */
public class SelectedFileInfo implements Serializable {

    private static final long serialVersionUID = 6305939874012617421L;

    private final long mMediaId;
    private final String mFilePath;

    public SelectedFileInfo(long mediaId, String filePath) {
        mMediaId = mediaId;
        mFilePath = filePath;
    }

    public static SelectedFileInfo fromThumbnail(ThumbnailInfo thumbnail) {
        // A thumbnail without a URI gives a null path; equals and hashCode treat two null paths as
        // equal.
        Uri uri = thumbnail.getUri();
        return new SelectedFileInfo(thumbnail.getMediaId(), uri == null ? null : uri.getPath());
    }

    public long getMediaId() {
        return mMediaId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SelectedFileInfo)) {
            return false;
        }
        SelectedFileInfo that = (SelectedFileInfo) o;
        return mMediaId == that.mMediaId
                && (mFilePath == null ? that.mFilePath == null : mFilePath.equals(that.mFilePath));
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its two halves, then mixes in the path's hash
        // (0 for a null path). Equal infos therefore always hash alike.
        return 31 * (int) (mMediaId ^ (mMediaId >>> 32)) + (mFilePath == null ? 0 : mFilePath.hashCode());
    }
}
