/*
 * Bridges media store change notifications to a single picker listener. Registering stores the
 * listener and starts observing the external image and video collections, and each change then
 * calls resetThumbnails on that listener. Unregistering ignores its argument and drops both the
 * listener and the observation.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.DataObservable;

public class MediaChangeObserver extends ContentObserver implements DataObservable<PickerListener> {

    private Context context;
    @Nullable
    private PickerListener presenter;

    public MediaChangeObserver(Context context) {
        // The main looper handler delivers onChange on the main thread, and only the application
        // context is kept.
        super(new Handler(Looper.getMainLooper()));
        this.context = context.getApplicationContext();
    }

    @Override
    public void onChange(boolean selfChange) {
        if (presenter != null) {
            presenter.resetThumbnails();
        }
    }

    @Override
    public void registerObserver(PickerListener listener) {
        presenter = listener;
        // With notifyForDescendants false, only notifications for these exact URIs trigger
        // onChange.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, this);
        context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, this);
    }

    @Override
    public void unregisterObserver(PickerListener presenter) {
        // The argument is ignored; the single stored listener is cleared whichever listener is
        // passed.
        clearObservers();
    }

    @Override
    public void clearObservers() {
        presenter = null;
        context.getContentResolver().unregisterContentObserver(this);
    }

}
