package ru.pelraro;

/**
 * Registers the {@link ImageLoader} that loads and caches avatars, previews and thumbnails; built
 * on first use.
 */
class ThumbnailSetup extends LazyServiceSetup<ImageLoader> {

    ThumbnailSetup() {
        super(ImageLoader.class);
    }

    @Override
    public ImageLoader create(MailApplication application) {
        return new ImageLoader(application);
    }
}
