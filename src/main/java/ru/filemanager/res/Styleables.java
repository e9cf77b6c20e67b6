/*
 * Copies two styleable attribute arrays and their index constants from the app's R class, for
 * reading with obtainStyledAttributes.
 */
package ru.filemanager.res;

import com.my.mail.R;

/**
 * The file manager's styleable attributes, read from the activity theme.
 */
public final class Styleables {

    /**
     * Pass this array to obtainStyledAttributes. Each FileBrowser_ int is an index into the
     * TypedArray it returns, not a resource id, so it means something only with this array.
     */
    public static final int[] FileBrowser = R.styleable.FileBrowser;
    public static final int FileBrowser_fileItemLayout = R.styleable.FileBrowser_fileItemLayout;
    public static final int FileBrowser_folderItemLayout = R.styleable.FileBrowser_folderItemLayout;

    /**
     * Same pattern: the GalleryFolders_ indexes apply only to the TypedArray got with this array.
     * The field is the same array object as R's, so writing to it changes R's too.
     */
    public static final int[] GalleryFolders = R.styleable.GalleryFolders;
    public static final int GalleryFolders_foldersLayout = R.styleable.GalleryFolders_foldersLayout;
    public static final int GalleryFolders_oneThumbLayout = R.styleable.GalleryFolders_oneThumbLayout;
    public static final int GalleryFolders_twoThumbsLayout = R.styleable.GalleryFolders_twoThumbsLayout;
    public static final int GalleryFolders_threeThumbsLayout = R.styleable.GalleryFolders_threeThumbsLayout;
    public static final int GalleryFolders_fourThumbsLayout = R.styleable.GalleryFolders_fourThumbsLayout;
    public static final int GalleryFolders_thumbsPerFolder = R.styleable.GalleryFolders_thumbsPerFolder;

    private Styleables() {
    }
}
