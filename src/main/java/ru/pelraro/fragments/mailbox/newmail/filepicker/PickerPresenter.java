package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.Collections;
import java.util.List;

import ru.pelraro.filemanager.loaders.LoadCallback;
import ru.pelraro.mailbox.content.Permission;

/**
 * The file picker panel's presenter as the panel and its action row use it: the recent pictures
 * are loaded and watched while the panel is shown, the selection is confirmed or cancelled, and
 * an action of the row picks another attach source.
 */
public interface PickerPresenter {

    void loadThumbnails();

    void startObserving();

    void stopObserving();

    void saveState(Bundle outState);

    void restoreState(@Nullable Bundle savedInstanceState);

    void confirmSelection();

    void cancelSelection();

    void onRequestPermissionsResult(String[] permissions, int[] grantResults);

    /**
     * Loads the picture of a shown thumbnail into its view.
     */
    <T extends View> void loadThumbnail(ThumbnailViewModel thumbnailModel, T imageViewHolder, int thumbWidth,
                                        int thumbHeight, LoadCallback<T> callback);

    /**
     * A tap on the thumbnail at this position selects it, a second tap deselects it.
     */
    void toggleItemSelection(int clickedPosition);

    void selectFile();

    void takePhoto();

    void selectFileFromCloud();

    void selectImage();

    void selectFromOtherApp();

    void sendMoney();

    /**
     * What the compose screen that opened the panel tells it about the message. The message sets
     * no limit of its own on the files picked for it.
     */
    interface StateInfoProvider extends SizeLimits {

        boolean hasMoneyAttaches();

        String getLogin();

        String getMailType();

        boolean isScheduledMessage();

        @Override
        default long getMaxFileSize() {
            return Long.MAX_VALUE;
        }

        @Override
        default int getMaxFileCount() {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Asks for the storage permission the recent pictures need; a permission the user refused for
     * good is one that can no longer be requested.
     */
    interface PermissionHandler extends PermissionChecker {

        void requestStoragePermission(Permission permission);

        boolean isPermissionBlocked(Permission permission);

        void showPermissionDeniedMessage(Permission permission);

        @Override
        default void requestPermission(Permission permission) {
            requestStoragePermission(permission);
        }

        @Override
        default boolean isPermissionDenied(Permission permission) {
            return isPermissionBlocked(permission);
        }
    }

    /**
     * Shows the loaded pictures and the selection, and ends the panel. It is the presenter's
     * picture list: the list shown is the presenter's own (read-only) list, whose models carry
     * the selected flag the presenter sets, so a changed or removed row is drawn again from it.
     */
    interface SelectionListener extends PickerView, PermissionHandler {

        void onLoadingChanged(boolean isLoading);

        void onThumbnailsChanged(List<ThumbnailViewModel> thumbnails);

        void onSelectionChanged(SelectionInfo selectionInfo);

        void onSelectionHidden();

        void onThumbnailSelected(int position);

        void onThumbnailDeselected(int position);

        @Override
        default void showThumbnails(List<ThumbnailViewModel> thumbnails) {
            onThumbnailsChanged(thumbnails);
        }

        /**
         * The row of a tapped thumbnail: drawn again with its new check mark and scrolled into
         * view.
         */
        @Override
        default void notifyItemChanged(int position) {
            onThumbnailSelected(position);
        }

        /**
         * The presenter has already taken the row out of the shown list; the list is drawn again.
         */
        @Override
        default void notifyItemRemoved(int position) {
            onLoadingChanged(false);
        }

        @Override
        default void showSelection(SelectionInfo selectionInfo) {
            onSelectionChanged(selectionInfo);
        }

        @Override
        default void hideSelection() {
            onSelectionHidden();
        }

        /**
         * Without the storage permission there are no pictures to show.
         */
        @Override
        default void setPermissionDeniedVisible(boolean visible) {
            if (visible) {
                onThumbnailsChanged(Collections.<ThumbnailViewModel>emptyList());
            }
        }

        @Override
        default void showPermissionError(Permission permission) {
            showPermissionDeniedMessage(permission);
        }
    }
}
