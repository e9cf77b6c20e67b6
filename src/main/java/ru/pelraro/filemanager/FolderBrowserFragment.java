package ru.pelraro.filemanager;

import android.os.Bundle;

import java.io.File;
import java.io.FileFilter;

/**
 * The file browser in folder mode, where a folder to save into is picked: it lists only folders,
 * and the folder it shows is the one the browser returns on save.
 */
public class FolderBrowserFragment extends ExternalFileBrowserFragment {

    private static final FileFilter FOLDERS_ONLY = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    public static FolderBrowserFragment newInstance(String folder) {
        FolderBrowserFragment fragment = new FolderBrowserFragment();
        fragment.setArguments(ExternalFileBrowserFragment.newInstance(folder, null).getArguments());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((FileBrowserActivity) getActivity()).setSavedFolder(getArguments().getString("extra_folder_path"));
    }

    @Override
    protected FileFilter getDefaultFilter() {
        return FOLDERS_ONLY;
    }
}
