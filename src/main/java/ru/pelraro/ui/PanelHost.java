package ru.pelraro.ui;

/**
 * The activity of the folders panel: it opens the folder the user picks there.
 */
public interface PanelHost {

    void onFolderSelected(Long folderId);
}
