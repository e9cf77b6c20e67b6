package ru.pelraro.fragments.mailbox.newmail.filepicker;

import java.util.List;

import ru.pelraro.mailbox.content.Permission;

/**
 * The picture list of the file picker as its presenter drives it.
 */
public interface PickerView {

    void showThumbnails(List<ThumbnailViewModel> thumbnails);

    void notifyItemChanged(int position);

    void notifyItemRemoved(int position);

    void showSelection(SelectionInfo selectionInfo);

    void hideSelection();

    void setPermissionDeniedVisible(boolean visible);

    void showPermissionError(Permission permission);
}
