package ru.pelraro.ui.attachmentsgallery;

/**
 * A gallery page that animates from the preview the user tapped and reports that animation.
 */
public interface PreviewHost {

    void setPreviewListener(PreviewListener previewListener);

    interface PreviewListener {

        void onPreviewAnimationStart();

        void onPreviewAnimationEnd();
    }
}
