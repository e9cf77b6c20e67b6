package ru.pelraro.fragments.view;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.lang.ref.WeakReference;

import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.mailbox.content.cache.MailResources;

/**
 * Waits for the background picture to be loaded and then gives the container the background
 * built from it, if the container still exists.
 */
public class BackgroundObserver implements MailResources.DrawableLoadingObserver {

    private final WeakReference<View> mContainer;

    public BackgroundObserver(View container) {
        mContainer = new WeakReference<>(container);
    }

    @Override
    public void onFinishLoading(BitmapDrawable drawable) {
        View container = mContainer.get();
        if (container != null) {
            container.setBackground(FoldersFragment.buildContainerBackground(container));
        }
    }
}
