/*
 * Base activity for picking media files. It opens on an all-media folder, then shows a
 * GalleryMediaFragment per chosen folder, and a subclass-supplied MediaSource feeds both the
 * shared thumbnail loader and each fragment's ThumbSource. Picked items collect as
 * SelectedFileInfo in the inherited selectedFiles. Save returns the distinct existing paths as
 * "EXT_FILE_SET". Up cancels and asks the fragment currently on screen, registered by
 * GalleryBaseFragment on resume, to close.
 */
package ru.pelraro.filemanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.pelraro.filemanager.loaders.AsyncThumbnailLoaderImpl;
import ru.pelraro.filemanager.loaders.ThumbnailLoader;
import ru.pelraro.filemanager.thumbsource.ThumbSource;
import ru.pelraro.filemanager.thumbsource.ThumbSourceFactory;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "GalleryBrowserActivity")
public abstract class GalleryActivity extends BaseBrowser<SelectedFileInfo> {

    private static final Log log = Log.getLog(GalleryActivity.class);

    /**
     * Fragment that Up asks to close; GalleryBaseFragment.onResume sets it.
     */
    private GalleryBaseFragment currentFragment;

    @Override
    public void onItemSelected(Object item) {
        GalleryBrowserFoldersFragment.MediaFolderData folderData = (GalleryBrowserFoldersFragment.MediaFolderData) item;
        showMedia(folderData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filemanager_activity_gallery_base);
        // Only on a fresh start; after recreation the FragmentManager restores the fragments.
        if (savedInstanceState == null) {
            showInitialFragment();
        }
        initViews();
        setupToolbar();
        // The loader is a shared instance, so each creation points it at this activity's media
        // source and clears any bitmap transformer.
        ThumbnailLoader loader = AsyncThumbnailLoaderImpl.getInstance(getApplicationContext());
        loader.setMediaSource(getMediaSource());
        loader.setBitmapTransformer(null);
    }

    protected ThumbSource createThumbSource() {
        return ThumbSourceFactory.create(getApplicationContext(), getMediaSource());
    }

    @Override
    protected int getContainerId() {
        return R.id.filemanager_containter_gallery;
    }

    public void setupToolbar() {
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.filemanager_appbar_toolbar));
    }

    public void setCurrentFragment(GalleryBaseFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeWithCancel();
        } else if (item.getItemId() == R.id.action_save) {
            returnSelectedFiles();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Records the cancel result, then lets the fragment pop one level, or finish the activity when
     * the back stack is empty; with no current fragment only the result is set.
     */
    private void closeWithCancel() {
        setResult(RESULT_CANCELED);
        if (currentFragment != null) {
            currentFragment.closeFragment();
        }
    }

    private void returnSelectedFiles() {
        final Intent result = new Intent();
        // The set drops duplicate paths and files deleted since they were picked; a HashSet goes
        // into the intent as a Serializable extra.
        HashSet<String> filteredSelection = new HashSet<>(selectedFiles.size());
        for (final SelectedFileInfo fileInfo : selectedFiles) {
            String path = fileInfo.getFilePath();
            if (FileUtils.exists(path)) {
                filteredSelection.add(path);
            }
        }
        result.putExtra("EXT_FILE_SET", filteredSelection);
        setResult(RESULT_OK, result);
        finish();
    }

    abstract protected MediaSource getMediaSource();

    @Override
    public long getTotalFileSize() {
        long size = 0;
        for (SelectedFileInfo path : selectedFiles) {
            size += new File(path.getFilePath()).length();
        }
        return size;
    }

    /**
     * Returns a copy and empties the selection, so the caller owns the returned list.
     */
    List<SelectedFileInfo> drainSelection() {
        ArrayList<SelectedFileInfo> list = new ArrayList<>(selectedFiles);
        selectedFiles.clear();
        return list;
    }

    private void showInitialFragment() {
        Context context = getApplicationContext();
        GalleryBrowserFoldersFragment.MediaFolderData allFolder = GalleryBrowserFoldersFragment.createAllFolder(context);
        GalleryMediaFragment initialFragment = newMediaFragment(allFolder);
        // Kept off the back stack, so closing this first screen finishes the activity.
        replaceFragment(initialFragment, false);
    }

    public void showMedia(GalleryBrowserFoldersFragment.MediaFolderData folderData) {
        GalleryMediaFragment fragment = newMediaFragment(folderData);
        // Placed on the back stack, so closing it returns to the previous screen.
        replaceFragment(fragment, true);
        getVisibilityAnimator().setVisibleState(true, false);
    }

    private GalleryMediaFragment newMediaFragment(GalleryBrowserFoldersFragment.MediaFolderData mediaFolderData) {
        GalleryMediaFragment mediaFragment = createMediaFragment();
        mediaFragment.setFolderData(mediaFolderData.toFolderData());
        // Arguments are set only when the intent carries gallery params; otherwise the fragment
        // gets no arguments bundle.
        if (getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS") != null) {
            GalleryBaseFragment.GalleryParams params = (GalleryBaseFragment.GalleryParams) getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS");
            Bundle bundle = new Bundle(1);
            bundle.putSerializable("GALLERY_SHOW_EXTRA_PARAMS", params);
            mediaFragment.setArguments(bundle);
        }
        return mediaFragment;
    }

    public void replaceFragment(Fragment f, boolean addToBackstack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        setTransitionAnimations(transaction);
        transaction.replace(getContainerId(), f);
        if (addToBackstack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets the change run even after state was saved; the change is
        // then lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    protected void setTransitionAnimations(FragmentTransaction fragmentTransaction) {
        fragmentTransaction.setCustomAnimations(R.anim.filemanager_transition_enter,
                R.anim.filemanager_transition_exit,
                R.anim.filemanager_transition_pop_enter,
                R.anim.filemanager_transition_pop_exit);
    }

    protected GalleryMediaFragment createMediaFragment() {
        return new GalleryMediaFragment();
    }

    /**
     * Builds the folder-list fragment from the given params.
     */
    protected GalleryBrowserFoldersFragment buildMediaSource(GalleryBaseFragment.GalleryParams galleryParams) {
        return GalleryBrowserFoldersFragment.newInstance(galleryParams);
    }
}
