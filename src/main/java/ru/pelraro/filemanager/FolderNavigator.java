package ru.pelraro.filemanager;

/**
 * Opens a folder of a browser (the file browser activity for its fragments).
 */
public interface FolderNavigator<T> {

    void openFolder(T folder);
}
