package ru.pelraro.fragments.mailbox;

import ru.pelraro.fragments.mailbox.newmail.filepicker.AttachOptions;
import ru.pelraro.fragments.mailbox.newmail.filepicker.FoldersPresenter;
import ru.pelraro.fragments.mailbox.newmail.filepicker.PickerPresenter;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;

/**
 * Builds the attach panel's presenters: the file picker's thumbnail presenter and the folder
 * list's attach adapter. The application registers one instance in its locator.
 */
public interface AttachFactory {

    PickerPresenter createPickerPresenter(AttachOptions attachOptions,
                                          PickerPresenter.SelectionListener selectionListener,
                                          PickerPresenter.PermissionHandler permissionHandler,
                                          PickerPresenter.StateInfoProvider stateInfoProvider);

    AttachAdapter create(AccessibilityErrorDelegate errorDelegate,
                         AttachAdapter.Callbacks callbacks,
                         FoldersPresenter folderPresenter);
}
