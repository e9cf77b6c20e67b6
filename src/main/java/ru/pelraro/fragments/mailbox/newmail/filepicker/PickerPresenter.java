package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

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
     * What the compose screen that opened the panel tells it about the message.
     */
    interface StateInfoProvider {

        boolean hasMoneyAttaches();

        String getLogin();

        String getMailType();

        boolean isScheduledMessage();
    }

    /**
     * Asks for the storage permission the recent pictures need.
     */
    interface PermissionHandler {

        void requestStoragePermission(Permission permission);

        boolean isPermissionBlocked(Permission permission);

        void showPermissionDeniedMessage(Permission permission);
    }

    /**
     * Shows the loaded pictures and the selection, and ends the panel.
     */
    interface SelectionListener {

        void onLoadingChanged(boolean isLoading);

        void onThumbnailsChanged(List<ThumbnailViewModel> thumbnails);

        void onSelectionChanged(SelectionInfo selectionInfo);

        void hasOnlyAttachAndSaveEvents();

        void onThumbnailSelected(int position);

        void onThumbnailDeselected(int position);
    }
}
