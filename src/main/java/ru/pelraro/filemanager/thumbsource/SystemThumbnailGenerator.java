package ru.pelraro.filemanager.thumbsource;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Has the media store make (and store) the small thumbnail of an item that has none yet, so the
 * next lookup finds its file.
 */
class SystemThumbnailGenerator {

    void generate(Context context, ThumbnailInfo thumbnailInfo) {
        ContentResolver cr = context.getContentResolver();
        Bitmap bitmap;
        if (thumbnailInfo.getDuration() != null) {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, thumbnailInfo.getMediaId(),
                    MediaStore.Video.Thumbnails.MINI_KIND, null);
        } else {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, thumbnailInfo.getMediaId(),
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
