/*
 * Drives a file picker screen: it loads a page of media thumbnails through a command submitted to
 * the data manager, keeps the user's selection keyed by media id, and reports list changes and
 * selection totals to the picker view. Loading and file-existence checks run asynchronously, and
 * their callbacks hold the presenter weakly and feed results back through setThumbnails,
 * refreshSelection and removeThumbnails. The thumbnail list, the selection map and the running
 * SelectionInfo are shared state that these paths update together. Other user actions are
 * forwarded to the navigator, and saveState and restoreState carry all three pieces of state
 * across recreation.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.filemanager.SelectedFileInfo;
import ru.pelraro.filemanager.loaders.LoadCallback;
import ru.pelraro.filemanager.loaders.ThumbnailLoader;
import ru.pelraro.filemanager.thumbsource.ThumbSource;
import ru.pelraro.filemanager.thumbsource.ThumbnailInfo;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.DataObservable;
import ru.pelraro.mailbox.cmd.ThumbnailFileCheckCommand;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.utils.FileUtils;

public class FilePickerPresenter implements FilePickerActions, PickerListener {

    /**
     * Selected thumbnails keyed by media id, so toggling an id already present deselects it
     * instead of adding a duplicate.
     */
    private HashMap<Long, ThumbnailViewModel> selectedItems = new HashMap<>();
    /**
     * Running totals that mirror selectedItems; refreshSelection and restoreState replace the
     * whole object rather than updating it.
     */
    private SelectionInfo selectionInfo = new SelectionInfo();
    private final ThumbSource thumbSource;
    private final CommonDataManager dataManager;
    private final DataObservable<PickerListener> commandBinder;
    private final ThumbnailLoader loader;

    /**
     * Null until the first load completes or after resetThumbnails; loadThumbnails uses null to
     * choose a fresh query over re-showing the cached list.
     */
    @Nullable
    private ArrayList<ThumbnailViewModel> thumbnails;
    private final AttachOptions navigator;

    private PickerView pickerView;
    private PermissionChecker permissionChecker;
    private final SizeLimits sizeLimits;

    public FilePickerPresenter(AttachOptions navigator, ThumbSource thumbSource, CommonDataManager dataManager, DataObservable<PickerListener> commandBinder, ThumbnailLoader loader, PickerView pickerViewI, PermissionChecker permissionChecker, SizeLimits sizeLimits) {
        this.navigator = navigator;
        this.thumbSource = thumbSource;
        this.dataManager = dataManager;
        this.commandBinder = commandBinder;
        this.loader = loader;
        pickerView = pickerViewI;
        this.permissionChecker = permissionChecker;
        this.sizeLimits = sizeLimits;
    }

    @Override
    public void toggleItemSelection(int clickedPosition) {
        ThumbnailViewModel thumbnail = thumbnails.get(clickedPosition);
        if (!selectedItems.containsKey(thumbnail.getId())) {
            selectionInfo.itemSelected(thumbnail);
            selectedItems.put(thumbnail.getId(), thumbnail);
            thumbnail.setSelected(true);
            pickerView.notifyItemChanged(clickedPosition);
            ThumbnailFileCheckCommand command = new ThumbnailFileCheckCommand(
                    ThumbnailFileCheckCommand.Params
                            .of(thumbnails)
                            .setRange(clickedPosition));
            dataManager.submitRequest(command, new SelectionResultCallback(this));
        } else {
            selectionInfo.itemDeselected(thumbnail);
            selectedItems.remove(thumbnail.getId());
            thumbnail.setSelected(false);
            pickerView.notifyItemChanged(clickedPosition);
        }
        // Runs after either branch so the selection bar appears on the first pick and hides once
        // the map is empty.
        updateSelectionView();
    }

    @Override
    public void resetThumbnails() {
        // Dropping the cache makes loadThumbnails query the thumb source again instead of
        // re-showing stale models; MediaChangeObserver calls this when the media store changes.
        thumbnails = null;
        loadThumbnails();
    }

    @Override
    public <T extends View> void loadThumbnail(ThumbnailViewModel thumbnailModel, T imageViewHolder, int thumbWidth, int thumbHeight, LoadCallback<T> callback) {
        // The model is wrapped so the loader receives the ThumbnailInfo it expects.
        loader.load(new ThumbnailSourceAdapter(thumbnailModel), imageViewHolder, thumbWidth, thumbHeight, callback, 0L);
    }

    /**
     * Exposes only the id, dimensions, uri, orientation and duration that the model holds; name,
     * size, dates and bucket come back as null or zero.
     */
    private static class ThumbnailSourceAdapter implements ThumbnailInfo {
        private ThumbnailViewModel model;

        public ThumbnailSourceAdapter(ThumbnailViewModel model) {
            this.model = model;
        }

        @Override
        public long getMediaId() {
            return model.getId();
        }

        @Override
        @Nullable
        public Point getDimensions() {
            return model.getSize();
        }

        @Override
        public Uri getUri() {
            return model.getUri();
        }

        @Override
        public int getOrientation() {
            return model.getOrientation();
        }

        @Override
        public String getDisplayName() {
            return null;
        }

        @Override
        public long getSize() {
            return 0;
        }

        @Override
        public long getDateModified() {
            return 0;
        }

        @Override
        public long getBucketId() {
            return 0;
        }

        @Override
        public String getBucketName() {
            return null;
        }

        @Override
        @Nullable
        public Duration getDuration() {
            // toViewModels stores -1 when a file has no duration and never stores 0, so a negative
            // value maps back to null. The value is in seconds, as the model holds it.
            long duration = model.getDuration();
            return duration >= 0 ? new Duration() {
                @Override
                public long getDuration() {
                    return duration;
                }
            } : null;
        }
    }

    /**
     * Called after a new thumbnail list arrives: totals are rebuilt from scratch, and selected
     * items not found in the new list are dropped through the iterator, which avoids a
     * ConcurrentModificationException while walking the map.
     */
    private void refreshSelection() {
        selectionInfo = new SelectionInfo();
        for (Iterator<ThumbnailViewModel> iterator = selectedItems.values().iterator(); iterator.hasNext(); ) {
            ThumbnailViewModel selectedItem = iterator.next();
            if (isInThumbnails(selectedItem)) {
                selectionInfo.itemSelected(selectedItem);
            } else {
                iterator.remove();
            }
        }
        markSelectedThumbnails();
        updateSelectionView();
    }

    /**
     * Models from a fresh load start unselected, so the flag is copied from the selection map by
     * id.
     */
    private void markSelectedThumbnails() {
        if (thumbnails != null) {
            for (ThumbnailViewModel item : thumbnails) {
                if (selectedItems.containsKey(item.getId())) {
                    item.setSelected(true);
                }
            }
        }
    }

    private void updateSelectionView() {
        // Visibility follows the emptiness of the map, while removeThumbnails decides from
        // SelectionInfo totals instead.
        if (selectedItems.isEmpty()) {
            pickerView.hideSelection();
        } else {
            pickerView.showSelection(selectionInfo);
        }
    }

    @Override
    public void loadThumbnails() {
        try {
            // Throws AccessibilityException when storage access is missing; the view then shows
            // the denied state and nothing is loaded.
            dataManager.checkPermissionsAccess(Permission.WRITE_EXTERNAL_STORAGE);
            // A cached list, for example one restored from a saved state, is shown at once, and
            // its whole range is re-checked so that deleted files are removed through
            // SelectionResultCallback.
            if (thumbnails != null) {
                pickerView.showThumbnails(thumbnails);
                // re-check that the shown files still exist
                ThumbnailFileCheckCommand command = new ThumbnailFileCheckCommand(
                        ThumbnailFileCheckCommand.Params
                                .of(thumbnails)
                                .setStart(0)
                                .setEnd(thumbnails.size()));
                dataManager.submitRequest(command, new SelectionResultCallback(this));
            } else {
                // The first load asks the thumb source for at most 20 items; the limit travels as
                // the command params.
                ThumbnailsLoadCommand dataCommand = new ThumbnailsLoadCommand(20, thumbSource);
                dataManager.submitRequest(dataCommand, new ThumbnailsLoadCallback(this));
            }
        } catch (AccessibilityException e) {
            pickerView.setPermissionDeniedVisible(true);
        }
    }

    @Override
    public void confirmSelection() {
        ArrayList<SelectedFileInfo> files = collectSelectedFiles();

        navigator.finishWithFiles(files);
    }

    /**
     * Each SelectedFileInfo carries the media id and the uri path, in HashMap iteration order
     * rather than list order.
     */
    private ArrayList<SelectedFileInfo> collectSelectedFiles() {
        ArrayList<SelectedFileInfo> files = new ArrayList<>();
        for (ThumbnailViewModel item : selectedItems.values()) {
            files.add(new SelectedFileInfo(item.getId(), item.getUri().getPath()));
        }
        return files;
    }

    @Override
    public void cancelSelection() {
        navigator.cancel();
    }

    @Override
    public void openCamera() {
        navigator.openCamera();
    }

    @Override
    public void openGallery() {
        navigator.openGallery();
    }

    @Override
    public void openFileManager() {
        navigator.openFileManager();
    }

    @Override
    public void openPhotoPicker() {
        navigator.openPhotoPicker(sizeLimits.getMaxFileSize(), sizeLimits.getMaxFileCount());
    }

    @Override
    public void selectFileFromCloud() {
        navigator.attachFromCloud();
    }

    /**
     * The money goes from the account of the message being written (the picker's state, which it
     * hands over as its limits).
     */
    @Override
    public void sendMoney() {
        StateInfoProvider message = (StateInfoProvider) sizeLimits;
        navigator.openMoneyTransfer(message.getLogin(), message.getMailType());
    }

    private boolean isInThumbnails(ThumbnailViewModel selectedItem) {
        return thumbnails != null && thumbnails.contains(selectedItem);
    }

    @Override
    public void shareSelectedFiles() {
        Intent intent = new Intent();
        // The set removes duplicate paths, and files that no longer exist on disk are left out at
        // share time.
        HashSet<String> fileSet = new HashSet<>();
        for (ThumbnailViewModel item : selectedItems.values()) {
            String path = item.getUri().getPath();
            if (new File(path).exists()) {
                fileSet.add(path);
            }
        }
        intent.putExtra("EXT_FILE_SET", fileSet);
        navigator.finishWithResult(intent);
    }

    @Override
    public void clearSelection() {
        // The selection is cleared before finishing, and the result intent is null.
        selectedItems.clear();
        selectionInfo.reset();
        navigator.finishWithResult((Intent) null);
    }

    @Override
    public void requestStoragePermission() {
        permissionChecker.requestPermission(Permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Only a result for exactly one permission is handled. On a grant the denied state is
        // hidden and loading restarts; on a refusal the error is shown only when the checker
        // reports the permission as denied.
        if (grantResults.length == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickerView.setPermissionDeniedVisible(false);
                loadThumbnails();
            } else if (permissionChecker.isPermissionDenied(Permission.WRITE_EXTERNAL_STORAGE)) {
                pickerView.showPermissionError(Permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void startObserving() {
        // With MediaChangeObserver as the binder, registering makes media store changes call
        // resetThumbnails on this presenter.
        commandBinder.registerObserver(this);
    }

    @Override
    public void stopObserving() {
        commandBinder.unregisterObserver(this);
    }

    @Override
    public void saveState(Bundle outState) {
        // All three pieces are saved so restoreState can rebuild the screen without a new query;
        // thumbnails may be null here.
        outState.putSerializable("items", selectedItems);
        outState.putSerializable("select_info", selectionInfo);
        outState.putParcelableArrayList("thumbnails", thumbnails);
    }

    private void setThumbnails(ArrayList<ThumbnailViewModel> thumbnails) {
        this.thumbnails = thumbnails;
    }

    /**
     * Walks the indexes from last to first so that each removal leaves the indexes still to be
     * handled pointing at the same items, which assumes ascending order. For example, with [2, 5],
     * removing 5 first keeps 2 valid, while removing 2 first would shift the old item 5 to 4.
     */
    private void removeThumbnails(List<Integer> indexes) {
        if (thumbnails != null && indexes.size() > 0) {
            for (int i = indexes.size() - 1; i >= 0; i--) {
                // Unboxing to int makes the call below use remove(int index) rather than
                // remove(Object).
                int index = indexes.get(i);
                ThumbnailViewModel thumbnail = thumbnails.remove(index);
                pickerView.notifyItemRemoved(index);
                if (selectedItems.containsKey(thumbnail.getId())) {
                    selectedItems.remove(thumbnail.getId());
                    selectionInfo.itemDeselected(thumbnail);
                }
            }
            // Re-shows the totals once, after all removals, or hides the bar when nothing selected
            // remains.
            if (selectionInfo.getTotalItems() > 0) {
                pickerView.showSelection(selectionInfo);
            } else {
                pickerView.hideSelection();
            }
        }
    }

    @Override
    public void restoreState(@Nullable Bundle savedInstanceState) {
        // A null bundle, as on first creation, leaves the initial empty state in place.
        if (savedInstanceState != null) {
            selectedItems = (HashMap<Long, ThumbnailViewModel>) savedInstanceState.getSerializable("items");
            selectionInfo = (SelectionInfo) savedInstanceState.getSerializable("select_info");
            thumbnails = savedInstanceState.getParcelableArrayList("thumbnails");
            pickerView.showSelection(selectionInfo);
        }
    }

    @Nullable
    private PickerView getPickerView() {
        return pickerView;
    }

    /**
     * Runs the thumbnail query on the "COMPUTATION" single executor; the command params carry the
     * item limit, and the result is a list of view models.
     */
    static class ThumbnailsLoadCommand extends Command {

        private final ThumbSource thumbSource;

        @Override
        protected Object onExecute(CommandContext context) {
            return loadThumbnailModels(context);
        }

        ThumbnailsLoadCommand(Integer limit, ThumbSource source) {
            super(limit);
            thumbSource = source;
        }

        @Override
        @NonNull
        protected CommandExecutor selectCodeExecutor(CommandContext context) {
            return context.getSingleCommandExecutor("COMPUTATION");
        }

        protected ArrayList<ThumbnailViewModel> loadThumbnailModels(CommandContext context) {
            List<ThumbnailInfo> files = thumbSource.getThumbnails(((Integer) getParams()).intValue());
            return toViewModels(files);
        }

        private ArrayList<ThumbnailViewModel> toViewModels(List<ThumbnailInfo> files) {
            ArrayList<ThumbnailViewModel> thumbnails = new ArrayList<>(files.size());
            for (ThumbnailInfo file : files) {
                ThumbnailInfo.Duration durationInfo = file.getDuration();
                int orientation = file.getOrientation();
                // The file type comes from the uri path, the dimensions are rotated to match the
                // orientation, and the duration is -1 when the file reports none.
                thumbnails.add(new ThumbnailViewModel(
                        file.getMediaId(),
                        file.getUri(),
                        FileUtils.getFileType(file.getUri().getPath()),
                        rotatePoint(file.getDimensions(), orientation),
                        durationInfo == null ? -1 : toSeconds(durationInfo.getDuration()),
                        orientation));
            }
            return thumbnails;
        }

        private long toSeconds(long durationInMillis) {
            // Anything up to 1000 ms counts as 1 second, so short clips never show 0; longer
            // values are truncated, so 2500 ms gives 2.
            return durationInMillis <= 1000 ? 1 : TimeUnit.MILLISECONDS.toSeconds(durationInMillis);
        }

        // swaps width and height for media rotated by 90 or 270 degrees
        private Point rotatePoint(@Nullable Point point, int orientation) {
            // Changes the given Point in place; for example, 1920x1080 at orientation 90 becomes
            // 1080x1920.
            if (point != null && (orientation == 270 || orientation == 90)) {
                int tmp = point.x;
                point.x = point.y;
                point.y = tmp;
            }
            return point;
        }
    }

    /**
     * Holds the presenter weakly so a pending load does not keep it alive. setThumbnails must run
     * before refreshSelection, because isInThumbnails reads the new list when it prunes the
     * selection.
     */
    private static class ThumbnailsLoadCallback implements CommandCompleteListener {

        private WeakReference<FilePickerPresenter> presenterRef;

        ThumbnailsLoadCallback(FilePickerPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onCommandComplete(Command command) {
            FilePickerPresenter presenter = this.presenterRef.get();
            if (presenter != null && presenter.getPickerView() != null) {
                ArrayList<ThumbnailViewModel> result = (ArrayList<ThumbnailViewModel>) command.getResult();

                presenter.setThumbnails(result);
                presenter.refreshSelection();
                // The view receives a read-only wrapper, while the presenter keeps the mutable
                // list that removeThumbnails edits.
                presenter.getPickerView().showThumbnails(Collections.unmodifiableList(result));
            }
        }
    }

    /**
     * The check command's result is the list of positions whose files failed the check, and each
     * of those thumbnails is removed.
     */
    private static class SelectionResultCallback implements CommandCompleteListener {

        private WeakReference<FilePickerPresenter> presenterRef;

        SelectionResultCallback(FilePickerPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onCommandComplete(Command command) {
            FilePickerPresenter presenter = this.presenterRef.get();
            if (presenter != null && presenter.getPickerView() != null) {
                List<Integer> result = (List<Integer>) command.getResult();
                presenter.removeThumbnails(result);
            }
        }
    }
}
