/*
 * Builds the file-picker presenter and the attachment adapter for the compose screen. The
 * constructor resolves the thumbnail source, the data manager, a media-change observer, the
 * thumbnail loader and its config once from the given Context. It then hands those same instances
 * to every presenter it creates. The Context itself is not kept.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Context;

import ru.pelraro.ImageLoader;
import ru.pelraro.filemanager.loaders.AsyncThumbnailLoaderImpl;
import ru.pelraro.filemanager.loaders.ThumbnailLoader;
import ru.pelraro.filemanager.thumbsource.ThumbSource;
import ru.pelraro.fragments.mailbox.AttachAdapter;
import ru.pelraro.fragments.mailbox.AttachAdapterImpl;
import ru.pelraro.fragments.mailbox.AttachFactory;
import ru.pelraro.mailbox.cmd.DataObservable;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.utils.Locator;

public class AttachFragmentFactory implements AttachFactory {

    private ThumbSource thumbSource;
    private ThumbnailLoaderConfig loaderConfig;
    private CommonDataManager commonData;
    private DataObservable<PickerListener> dataProvider;
    private ThumbnailLoader thumbLoader;

    public AttachFragmentFactory(Context context) {
        thumbSource = Locator.from(context).locate(ThumbSource.class);
        commonData = CommonDataManager.from(context);
        dataProvider = new MediaChangeObserver(context);
        thumbLoader = AsyncThumbnailLoaderImpl.getInstance(context);
        // The config wraps the image loader's options as read at construction time, and this one
        // config object is reused for every presenter.
        loaderConfig = new ThumbnailLoaderConfig(ImageLoader.from(context).getConfig().getOptions());
    }

    @Override
    public PickerPresenter createPickerPresenter(AttachOptions attachOptions,
                                       PickerPresenter.SelectionListener pickerHost,
                                       PickerPresenter.PermissionHandler pickerStrings,
                                       PickerPresenter.StateInfoProvider pickerEvents) {
        // The config is applied on every call, not once in the constructor. So even if the
        // instance from getInstance is shared with other code, it carries this factory's options
        // when the presenter gets it.
        thumbLoader.setConfig(loaderConfig);
        return new FilePickerPresenter(attachOptions,
                thumbSource, commonData, dataProvider, thumbLoader, pickerHost, pickerStrings, pickerEvents);
    }

    @Override
    public AttachAdapter create(
            AccessibilityErrorDelegate errorDelegate,
            AttachAdapter.Callbacks callbacks,
            FoldersPresenter folderPresenter) {
        // The adapter gets the application context from the data manager, since this factory keeps
        // no reference to the Context passed to its constructor.
        return new AttachAdapterImpl(commonData.getApplicationContext(), errorDelegate, callbacks, folderPresenter);
    }
}
