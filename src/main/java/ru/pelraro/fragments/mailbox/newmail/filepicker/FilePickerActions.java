package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import ru.pelraro.filemanager.loaders.LoadCallback;

/**
 * What the file picker's presenter does for the picker panel: it loads and selects the recent
 * pictures, opens the other attach sources, and ends the panel with the selection.
 */
public interface FilePickerActions {

    void loadThumbnails();

    <T extends View> void loadThumbnail(ThumbnailViewModel thumbnailModel, T imageViewHolder, int thumbWidth,
                                        int thumbHeight, LoadCallback<T> callback);

    void toggleItemSelection(int clickedPosition);

    void confirmSelection();

    void cancelSelection();

    void clearSelection();

    void shareSelectedFiles();

    void openCamera();

    void openGallery();

    void openFileManager();

    void openPhotoPicker();

    void requestStoragePermission();

    void onRequestPermissionsResult(String[] permissions, int[] grantResults);

    void startObserving();

    void stopObserving();

    void saveState(Bundle outState);

    void restoreState(@Nullable Bundle savedInstanceState);
}
