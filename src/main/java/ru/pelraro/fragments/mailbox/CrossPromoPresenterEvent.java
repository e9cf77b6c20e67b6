/*
 * Loads the appwall sections for the folder drawer. access() takes the fragment's file picker host
 * as a FoldersPresenter and starts its banner analytics load, with this event as the listener.
 * When that command completes, onComplete hands a List result to the presenter's showFiles, then
 * lets the base event finish.
 */
package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.fragments.mailbox.newmail.filepicker.FoldersPresenter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;

/**
 * Loads the appwall (the cross promotion of other apps) and shows its sections in the folder
 * drawer.
 */
public class CrossPromoPresenterEvent extends BasePresenterEvent<AttachAdapter.View, FoldersPresenter, AttachAdapter> {

    private static final long serialVersionUID = 2931573950286430713L;

    public CrossPromoPresenterEvent(AttachAdapter presenter) {
        super(presenter);
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        FoldersPresenter foldersPresenter = (FoldersPresenter) getFragmentOrThrow().getFilePickerHost();
        foldersPresenter.getBannerAnalytics().load(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onComplete(AttachAdapter presenter, Command command) {
        Object sections = command.getResult();
        // Any result that is not a List, such as a failed load, shows nothing, but the base
        // completion below still runs.
        if (sections instanceof List) {
            presenter.showFiles((List<AppwallSection>) sections);
        }
        super.onComplete(presenter, command);
    }
}
