package ru.pelraro.fragments.mailbox.newmail.filepicker;

/**
 * What the file picker's presenter does for the picker panel: it loads and selects the recent
 * pictures, opens the other attach sources, and ends the panel with the selection. The action
 * row's entries name the sources by what the user does: picking a file opens the file manager,
 * taking a photo the camera, picking an image the gallery, and picking from another app that
 * app's photo picker; picking from the cloud and sending money open those sources of the attach
 * options.
 */
public interface FilePickerActions extends PickerPresenter {

    void clearSelection();

    void shareSelectedFiles();

    void openCamera();

    void openGallery();

    void openFileManager();

    void openPhotoPicker();

    void requestStoragePermission();

    @Override
    default void selectFile() {
        openFileManager();
    }

    @Override
    default void takePhoto() {
        openCamera();
    }

    @Override
    default void selectImage() {
        openGallery();
    }

    @Override
    default void selectFromOtherApp() {
        openPhotoPicker();
    }
}
