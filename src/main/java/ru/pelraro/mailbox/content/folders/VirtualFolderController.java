package ru.pelraro.mailbox.content.folders;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;

import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.MailboxListener;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;

/**
 * The controller of a list that is no folder of the server (search results, for one): the list
 * screen checks for it, since such a list has no folder of its own to act on.
 */
public abstract class VirtualFolderController<T extends MailItem<?>> extends MailItemsController<T> {

    protected VirtualFolderController(SwipeRefreshLayout refreshLayout, OnRefreshControllerCallback<T> callback,
                                      EntityManagerFactory<T, Long> dataFactory, EditModeController editModeController,
                                      MailboxListener headersAccessor, SnackbarHost snackbarHost, FragmentActivity activity) {
        super(refreshLayout, callback, dataFactory, editModeController, headersAccessor, snackbarHost, activity);
    }
}
