package ru.pelraro;

import ru.pelraro.filemanager.thumbsource.ThumbSource;
import ru.pelraro.filemanager.thumbsource.ThumbSourceFactory;
import ru.pelraro.fragments.mailbox.AttachFactory;
import ru.pelraro.fragments.mailbox.newmail.filepicker.AttachFragmentFactory;
import ru.pelraro.utils.Locator;

/**
 * Registers what the attach panel and the file picker locate: the {@link ThumbSource} that lists
 * the device's pictures and videos, and the {@link AttachFactory} that builds the panel's
 * presenters. Both are built on first use, since the factory needs the data manager and the image
 * loader, which later steps register.
 */
class FilePickerSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(final MailApplication application) {
        Locator locator = application.getLocator();
        locator.registerLazy(ThumbSource.class, new Locator.ServiceFactory<ThumbSource>() {
            @Override
            public ThumbSource create() {
                // No bitmap cache to reuse decoded bitmaps from: the picker's thumbnails are
                // cached by the thumbnail loader.
                return ThumbSourceFactory.create(application, null);
            }
        });
        locator.registerLazy(AttachFactory.class, new Locator.ServiceFactory<AttachFactory>() {
            @Override
            public AttachFactory create() {
                return new AttachFragmentFactory(application);
            }
        });
    }
}
