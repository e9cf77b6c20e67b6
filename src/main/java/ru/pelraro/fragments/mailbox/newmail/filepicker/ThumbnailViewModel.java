/*
 * Holds one picker item and carries it across a recreation in two ways: as a Parcelable through
 * CREATOR and writeToParcel, and as a Serializable through writeObject and readObject, which write
 * the Uri and Point fields by hand. Equality and hash rest on the id alone, so the selected flag
 * and the other fields never affect lookups in a list or set.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.graphics.Point;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One gallery item as the file picker shows it: its media id, file, type, size as shown (after
 * turning it by its orientation), video length in seconds (-1 for none) and whether it is
 * selected. Two models of the same media id are equal. The picker keeps its list (parcel) and
 * its selection (serialized) across a recreation.
 */
public class ThumbnailViewModel implements Parcelable, Serializable {

    private static final long serialVersionUID = 2771402893574310451L;

    public static final Creator<ThumbnailViewModel> CREATOR = new Creator<ThumbnailViewModel>() {
        @Override
        public ThumbnailViewModel createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them; changing one side
            // without the other shifts every later value.
            ThumbnailViewModel model = new ThumbnailViewModel(in.readLong(), (Uri) in.readParcelable(Uri.class.getClassLoader()),
                    in.readString(), (Point) in.readParcelable(Point.class.getClassLoader()), in.readLong(), in.readInt());
            // The selected flag is written last as an int (1 for true), so it is read last and any
            // nonzero value counts as selected.
            model.selected = in.readInt() != 0;
            return model;
        }

        @Override
        public ThumbnailViewModel[] newArray(int size) {
            return new ThumbnailViewModel[size];
        }
    };

    private final long id;
    /**
     * Uri is not Serializable, so the field is transient and writeObject stores its string form
     * instead.
     */
    private transient Uri uri;
    private final String type;
    /**
     * Point is not Serializable either; writeObject stores a presence flag followed by its x and
     * y.
     */
    @Nullable
    private transient Point size;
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
        // Only the id is compared, so two models of the same media item with different selection
        // or size are still equal.
        return id == ((ThumbnailViewModel) o).id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id the same way Long.hashCode does, so equal ids give equal hashes; for
        // example id 5 gives 5.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(uri, flags);
        dest.writeString(type);
        dest.writeParcelable(size, flags);
        dest.writeLong(duration);
        dest.writeInt(orientation);
        dest.writeInt(selected ? 1 : 0);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // defaultWriteObject covers the non-transient fields: id, type, duration, orientation and
        // selected.
        out.defaultWriteObject();
        out.writeObject(uri == null ? null : uri.toString());
        // The flag comes before the coordinates so readObject knows whether two ints follow.
        out.writeBoolean(size != null);
        if (size != null) {
            out.writeInt(size.x);
            out.writeInt(size.y);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Must mirror writeObject step for step: the default fields, then the uri string, then the
        // size flag and its coordinates.
        in.defaultReadObject();
        String uriString = (String) in.readObject();
        uri = uriString == null ? null : Uri.parse(uriString);
        // Java evaluates arguments left to right, so the first int read becomes x and the second
        // y, matching the write order.
        size = in.readBoolean() ? new Point(in.readInt(), in.readInt()) : null;
    }
}
