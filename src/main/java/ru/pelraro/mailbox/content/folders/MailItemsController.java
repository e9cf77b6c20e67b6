/*
 * Adds to the list controller the entity manager factory its items come from, fixed at
 * construction and read back by subclasses through getDataFactory. The base constructor builds the
 * decor, the meta thread adapter and the receiver first, so the factory is stored only after all
 * of that has run.
 */
package ru.pelraro.mailbox.content.folders;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.MailboxListener;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailItem;

/**
 * The controller of a folder's list, of messages or of threads: the data factory names the entity
 * manager its items come from.
 */
public abstract class MailItemsController<T extends MailItem<?>> extends BaseMessagesController<T, BaseMailMessagesAdapter<T, ?>> {

    /**
     * Keyed by Long ids. It stays null while the base constructor runs, because it is assigned
     * only after super returns.
     */
    private final EntityManagerFactory<T, Long> mDataFactory;

    protected MailItemsController(SwipeRefreshLayout refreshLayout, OnRefreshControllerCallback<T> callback,
                                  EntityManagerFactory<T, Long> dataFactory, EditModeController editModeController,
                                  MailboxListener headersAccessor, SnackbarHost snackbarHost, FragmentActivity activity) {
        super(refreshLayout, callback, editModeController, headersAccessor, snackbarHost, activity);
        mDataFactory = dataFactory;
    }

    /**
     * The same factory on every call, since the field is final.
     */
    public EntityManagerFactory<T, Long> getDataFactory() {
        return mDataFactory;
    }
}
