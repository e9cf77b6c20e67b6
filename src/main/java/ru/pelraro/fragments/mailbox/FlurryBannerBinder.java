package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;

/**
 * Picks the header the mail panel shows after an edit of the list: when the edit took the shown
 * header away (moved, deleted...), the next list item the edit left in place, else the one before
 * the edited ones, else none.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class FlurryBannerBinder {

    private final BaseMessagesController<?, ?> controller;

    public FlurryBannerBinder(BaseMessagesController<?, ?> controller) {
        this.controller = controller;
    }

    public MailViewFragment.HeaderInfo<?> bind(MailViewFragment.HeaderInfo<?> headerInfo, EditorFactory factory) {
        if (headerInfo == null || factory == null || !factory.isHeaderEdited(headerInfo)) {
            return headerInfo;
        }
        List<? extends MailItem<?>> items = controller.getMailsAdapter().getMailItems();
        MailViewFragment.HeaderInfo<?> before = null;
        boolean editedSeen = false;
        for (MailItem<?> item : items) {
            MailViewFragment.HeaderInfo<?> info = ((BaseMessagesController) controller).getHeaderInfoFromItem(item);
            if (factory.isHeaderEdited(info)) {
                editedSeen = true;
            } else if (editedSeen) {
                return info;
            } else {
                before = info;
            }
        }
        return before;
    }
}
