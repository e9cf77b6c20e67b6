package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * One gallery item as the file picker shows it: its media id, file, type, size as shown (after
 * turning it by its orientation), video length in seconds (-1 for none) and whether it is
 * selected. Two models of the same media id are equal.
 */
public class ThumbnailViewModel {

    private final long id;
    private final Uri uri;
    private final String type;
    @Nullable
    private final Point size;
    private final long duration;
    private final int orientation;
    private boolean selected;

    public ThumbnailViewModel(long id, Uri uri, String type, @Nullable Point size, long duration, int orientation) {
        this.id = id;
        this.uri = uri;
        this.type = type;
        this.size = size;
        this.duration = duration;
        this.orientation = orientation;
    }

    public long getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public Point getSize() {
        return size;
    }

    public long getDuration() {
        return duration;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((ThumbnailViewModel) o).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
