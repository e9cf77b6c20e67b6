/*
 * Shows the media of one gallery folder as a grid of thumbnails and lets the user select them, one
 * at a time or all at once. The host GalleryActivity is the selection store: onAttach requires it
 * and keeps it as selectionSet, and both the click handlers and GridAdapter's bind read and change
 * selection through it. onCreateView builds the RecyclerView, grid layout manager and GridAdapter,
 * and onFilesLoaded hands loaded thumbnails to the adapter. Each ThumbnailHolder forwards its
 * clicks to onItemClick, which drops entries whose file has vanished before toggling selection.
 * The folder is given by setFolderData and kept across recreation through the saved-state bundle.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.filemanager.R;
import ru.pelraro.filemanager.loaders.AsyncThumbnailLoaderImpl;
import ru.pelraro.filemanager.thumbsource.ThumbnailInfo;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;
import ru.pelraro.uikit.animation.HeaderVisibilityAnimator;
import ru.pelraro.uikit.animation.VisibilityAnimator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.FileUtils;

@LogConfig(logLevel = Level.V, logTag="GalleryBrowserMediaFragment")
public class GalleryMediaFragment extends GalleryLoaderFragment implements AdapterView.OnItemClickListener {

    private static final Log log = Log.getLog(GalleryMediaFragment.class);

    /**
     * Fragment layout, read from the theme in readStyleAttributes during onAttach so it is set
     * before onCreateView inflates it; defaults to gallery_media_fragment.
     */
    private int layoutRes;

    /**
     * Layout for each grid cell, passed to every ThumbnailHolder by newHolder; defaults to
     * gallery_media_item.
     */
    private int itemLayoutRes;

    /**
     * The attached GalleryActivity, which holds the selection state shared by clicks, select-all
     * and binding; null until onAttach.
     */
    private BrowserHost<SelectedFileInfo> selectionSet;
    /**
     * Folder whose bucket ids limit what is loaded; onResume and getBucketIds dereference it, so
     * setFolderData or the restore in onCreate must have set it first.
     */
    private FolderData folder;
    private GridLayoutManager layoutManager;
    /**
     * Created in onCreateView, registered with the activity's visibility controller in onResume
     * and removed in onPause.
     */
    private BaseBrowser.GridScrollCondition gridListener;
    private View emptyView;
    private GridAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored only on recreation; a new fragment gets its folder from setFolderData instead.
        if (savedInstanceState != null) {
            folder = (FolderData) savedInstanceState.getSerializable("folder");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_as_up);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(folder.getFolderName());
            GalleryActivity activity = (GalleryActivity) getActivity();
            // The select-all action is shown only in multiple-selection mode, since handleClick
            // selects many items at once.
            activity.setSelectAllVisible(activity.isMultipleSelection());
        }
        ((BaseBrowser) getActivity()).getVisibilityController().addListener(getScrollCondition());
    }

    private VisibilityAnimator.Condition getScrollCondition() {
        return gridListener;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((BaseBrowser) getActivity()).getVisibilityController().removeListener(getScrollCondition());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same "folder" key that onCreate reads back.
        outState.putSerializable("folder", folder);
    }

    public void setFolderData(FolderData folder) {
        this.folder = folder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            // Launch parameters are optional; without arguments galleryParams keeps its previous
            // value.
            galleryParams = (GalleryBaseFragment.GalleryParams) getArguments().getSerializable("GALLERY_SHOW_EXTRA_PARAMS");
        }

        final View contentView = inflater.inflate(layoutRes, container, false);
        final RecyclerView gallery = (RecyclerView) contentView.findViewById(R.id.gallery);
        setRecyclerView(gallery);

        // The value from getColumnWidth is used as the span count, the number of cells per row.
        layoutManager = new GridLayoutManager(getActivity(), getColumnWidth());
        getRecyclerView().setLayoutManager(layoutManager);
        // getLoaderId builds the adapter; a subclass can override it to supply its own
        // GridAdapter.
        adapter = getLoaderId();
        // Ids come from getItemId, which returns each item's media id, so RecyclerView can keep
        // cells matched to items across full refreshes.
        adapter.setHasStableIds(true);
        addDecorations(getRecyclerView(), layoutManager, adapter);

        // Built only after the layout manager and adapter exist, because it takes both.
        gridListener = new BaseBrowser.GridScrollCondition(layoutManager, adapter);

        emptyView = contentView.findViewById(R.id.empty_view);

        getRecyclerView().setAdapter(adapter);

        VisibilityAnimator.VisibilityController controller = ((BaseBrowser) getActivity()).getVisibilityController();
        // Scrolling shows or hides the header through the same controller that the scroll
        // condition is registered with.
        getRecyclerView().setOnScrollListener(new HeaderVisibilityAnimator.HidingScrollListener(getActivity(), controller));

        return contentView;
    }

    /**
     * Factory for the grid adapter, called once per onCreateView.
     */
    @NonNull
    protected GridAdapter getLoaderId() {
        return new GridAdapter(getActivity());
    }

    @Override
    protected View getEmptyView() {
        return emptyView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected int getSpanCount() {
        // Cell size in pixels, taken from the gallery_grid_size dimension.
        return getResources().getDimensionPixelSize(R.dimen.gallery_grid_size);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host other than GalleryActivity throws, so selectionSet and the casts to
        // GalleryActivity elsewhere in the fragment rely on this check.
        if (activity instanceof GalleryActivity) {
            this.selectionSet = (GalleryActivity) activity;
        } else
            throw new IllegalStateException(activity + " must extends GalleryActivity");

        // Runs on attach so both layout ids are ready before any view is inflated.
        readStyleAttributes();
    }

    private void readStyleAttributes() {
        TypedArray a = null;
        try {
            // With no attribute set and zero default style, the values come only from the activity
            // theme.
            a = getActivity().getTheme().obtainStyledAttributes(
                    null, R.styleable.GalleryMediaFragment, 0, 0);
            layoutRes = a.getResourceId(R.styleable.GalleryMediaFragment_layout, R.layout.gallery_media_fragment);
            itemLayoutRes = a.getResourceId(R.styleable.GalleryMediaFragment_itemLayout, R.layout.gallery_media_item);
        } finally {
            if (a != null) {
                // Recycled in finally so the TypedArray is returned even if a lookup throws.
                a.recycle();
            }
        }
    }

    @Override
    public void closeFragment() {
        GalleryActivity activity = (GalleryActivity) getActivity();
        if (activity != null) {
            // When nothing has loaded and the folder has no bucket ids, the whole activity
            // finishes; otherwise navigation steps back inside the gallery.
            if (!isResultsLoaded() && this.getBucketIds() == null) {
                activity.finish();
            } else {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // An empty back stack means this fragment is the root, so it is replaced by the
                // media source built from the activity's launch params, or from null when none
                // were given.
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    GalleryBaseFragment.GalleryParams params = activity.getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS") != null
                            ? (GalleryBaseFragment.GalleryParams) activity.getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS") : null;
                    activity.replaceFragment(activity.buildMediaSource(params), false);
                } else {
                    fragmentManager.popBackStack();
                    // Runs the pop immediately instead of leaving it queued.
                    fragmentManager.executePendingTransactions();
                }
            }
        }
    }

    @Override
    protected Collection<Long> getBucketIds() {
        // An empty id set is reported as null, which closeFragment checks for.
        return folder.getFolderBucketIds().isEmpty() ? null : folder.getFolderBucketIds();
    }

    @Override
    protected void onFilesLoaded(List<ThumbnailInfo> result) {
        // The adapter keeps this list object itself, so later removals through getItems change it
        // directly.
        adapter.setItems(result);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public BrowserHost<SelectedFileInfo> createIdFilter() {
        return selectionSet;
    }

    @Override
    public void handleClick() {
        // Acts as select-all toggle over the list the adapter shows.
        final List<ThumbnailInfo> items = adapter.getItems();

        // check and delete files that were removed
        removeMissingFiles(items);

        final List<SelectedFileInfo> allItems = new ArrayList<>(items.size());
        for (ThumbnailInfo item : items) {
            allItems.add(SelectedFileInfo.fromThumbnail(item));
        }

        // If any item is unselected, the unselected ones are selected; if all are selected, all
        // are cleared. Example: 5 items with 3 selected gives selected = 3, not 5, so the other 2
        // are selected; a second call finds 5 of 5 and clears them all.
        int selected = 0;
        for (SelectedFileInfo item : allItems) {
            if (selectionSet.isSelected(item))
                ++selected;
        }
        if (selected != items.size()) {
            for (SelectedFileInfo item : allItems) {
                if (!selectionSet.isSelected(item))
                    selectionSet.setSelected(item, true);
            }
        } else {
            for (SelectedFileInfo item : allItems) {
                selectionSet.setSelected(item, false);
            }
        }
        // Full refresh, since any number of checkboxes may have changed, then the host is told
        // once.
        adapter.notifyDataSetChanged();
        selectionSet.onSelectionChanged();

        // The list may now be empty after removing missing files.
        updateEmptyState();
    }

    private void removeMissingFiles(List<ThumbnailInfo> items) {
        Iterator<ThumbnailInfo> iterator = items.iterator();
        while (iterator.hasNext()) {
            ThumbnailInfo item = iterator.next();
            // Existence is checked on the path part of the item's Uri.
            if (!FileUtils.fileExists(item.getUri().getPath())) {
                selectionSet.setSelected(SelectedFileInfo.fromThumbnail(item), false);
                // Removing through the iterator lets the list shrink during the loop without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the holder's adapter position, passed by ThumbnailHolder.onClick.
        final SelectedFileInfo info = SelectedFileInfo.fromThumbnail(adapter.getThumbnail(position));
        GalleryActivity activity = (GalleryActivity) getActivity();
        // A file deleted since loading is unselected and its cell removed instead of being
        // toggled.
        if (!FileUtils.fileExists(info.getFilePath())) {
            selectionSet.setSelected(info, false);
            adapter.getItems().remove(position);
            adapter.notifyItemRemoved(position);
        } else {
            // multiple selection
            if (activity.isMultipleSelection()) {
                // Multiple mode flips only the clicked item.
                boolean isSelected = selectionSet.isSelected(info);
                selectionSet.setSelected(info, !isSelected);
            } else {
                // Single mode: drainSelection returns the entries selected before this click; each
                // one still in the grid is redrawn so its checkbox matches the new selection, and
                // the clicked item becomes selected.
                List<SelectedFileInfo> uncheckedItems = ((GalleryActivity) getActivity()).drainSelection();
                selectionSet.setSelected(info, true);
                for (SelectedFileInfo i : uncheckedItems) {
                    int index = adapter.indexOfFile(i);
                    // indexOfFile returns -1 for entries that are not in this folder's grid.
                    if (index >= 0) {
                        adapter.notifyItemChanged(index);
                    }
                }
            }
            // The clicked cell is redrawn in both modes so its checkbox follows the new state.
            adapter.notifyItemChanged(position);
        }

        selectionSet.onSelectionChanged();
        updateEmptyState();
    }

    private void updateEmptyState() {
        // Shows the empty view when the list has become empty; it never hides it.
        if (adapter.getItems().size() == 0) {
            setEmptyViewVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds ThumbnailInfo items to ThumbnailHolder cells; each RecyclerView callback delegates to
     * a public helper, and selection state is read from the fragment's selectionSet at bind time.
     */
    @LogConfig(logLevel = Level.V, logTag="GridAdapter")
    public class GridAdapter
            extends RecyclerView.Adapter {

        private final Log log = Log.getLog(GridAdapter.class);

        private List<ThumbnailInfo> items;
        private Context context;
        /**
         * Used as both width and height for every thumbnail request; these initializers call
         * fragment methods, so the adapter must be built while the fragment is attached.
         */
        private int thumbSize = getColumnCount();
        /**
         * Memory bound passed along with each thumbnail load.
         */
        private long memLimit = calculateCacheBytes(getColumnWidth() * getRowHeight() + 5);
        /**
         * One callback, holding the fragment's drawables, is shared by all loads.
         */
        private BaseUploadCommand loadCallback = new BaseUploadCommand(getDrawables());

        @Override
        public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final android.support.v7.widget.RecyclerView.ViewHolder viewHolder, int position) {
            bindThumbnail((ThumbnailHolder) viewHolder, position);
        }

        @Override
        public void onViewRecycled(android.support.v7.widget.RecyclerView.ViewHolder holder) {
            recycleHolder((ThumbnailHolder) holder);
        }

        @Override
        public void onViewAttachedToWindow(android.support.v7.widget.RecyclerView.ViewHolder holder) {
            attachHolder((ThumbnailHolder) holder);
        }

        @Override
        public void onViewDetachedFromWindow(android.support.v7.widget.RecyclerView.ViewHolder holder) {
            detachHolder((ThumbnailHolder) holder);
        }

        public GridAdapter(final Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Zero before setItems has been called.
            return items == null ? 0 : items.size();
        }

        public ThumbnailInfo getThumbnail(final int position) {
            // Null only before setItems; with items, an out-of-range position throws from
            // List.get.
            return items != null ? items.get(position) : null;
        }

        public int indexOfFile(SelectedFileInfo file) {
            int result = -1;
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    // Matches on media id and returns the first hit in a linear scan.
                    if (items.get(i).getMediaId() == file.getMediaId()) {
                        result = i;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Final so subclasses change holder creation only through newHolder.
         */
        public final ThumbnailHolder createHolder(final ViewGroup parent, final int viewType) {
            log.d("onCreateViewHolder");
            return newHolder(parent);
        }

        @NonNull
        protected ThumbnailHolder newHolder(ViewGroup parent) {
            return new ThumbnailHolder(parent, itemLayoutRes, GalleryMediaFragment.this);
        }

        public void bindThumbnail(final ThumbnailHolder holder, final int position) {
            final ThumbnailInfo item = getThumbnail(position);
            holder.item = item;
            log.d("onBindViewHolder, holder.item.mediaId = " + holder.item.getMediaId()
                    + ", position = " + position
                    + ", view = " + holder.thumbnail.getTag());

            // The badge is shown only for items that have a duration.
            holder.badgeView.setVisibility(item.getDuration() != null ? View.VISIBLE : View.GONE);

            // The placeholder is set and the old image cleared before the async load so a reused
            // cell does not show the previous item meanwhile.
            holder.thumbnail.setBackgroundDrawable(getDrawables().getPlaceholder());
            holder.thumbnail.setImageDrawable(null);

            AsyncThumbnailLoaderImpl.getInstance(context).load(item, holder.thumbnail, thumbSize, thumbSize, loadCallback, memLimit);
            // The checkbox is set from the selection store on every bind, which is why
            // notifyItemChanged is enough to refresh it.
            holder.checkBox.setChecked(selectionSet.isSelected(SelectedFileInfo.fromThumbnail(item)));
        }

        public void detachHolder(final ThumbnailHolder holder) {
            super.onViewDetachedFromWindow(holder);

            log.d("onViewDetached, holder.item.mediaId = " + holder.item.getMediaId()
                    + ", position = " + holder.getAdapterPosition()
                    + ", view = " + holder.itemView);
        }

        public void recycleHolder(final ThumbnailHolder holder) {
            super.onViewRecycled(holder);
            // Clears the image so a recycled cell releases its bitmap.
            holder.thumbnail.setImageDrawable(null);

            log.d("onViewRecycled, holder.item.mediaId = " + holder.item.getMediaId()
                    + ", position = " + holder.getAdapterPosition()
                    + ", view = " + holder.itemView);
        }

        public void attachHolder(final ThumbnailHolder holder) {
            super.onViewAttachedToWindow(holder);
        }

        @Override
        public long getItemId(int position) {
            // The media id serves as the stable id; 0 when there are no items.
            return items != null ? items.get(position).getMediaId() : 0;
        }

        public List<ThumbnailInfo> getItems() {
            return items;
        }

        public void setItems(List<ThumbnailInfo> items) {
            this.items = items;
            // Every change to the list through setItems redraws the whole grid.
            super.notifyDataSetChanged();
        }
    }

    /**
     * Grid cell view holder; static so it holds no fragment reference, and it reports clicks to
     * the listener it is given.
     */
    public static class ThumbnailHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        AdapterView.OnItemClickListener clickListener;

        CropCenterAndRotateImageView thumbnail;
        CheckableView checkBox;
        ImageView icon;
        View badgeView;
        @Nullable TextView metadataView;

        ThumbnailInfo item;

        public ThumbnailHolder(final ViewGroup parent, @LayoutRes int layoutRes, AdapterView.OnItemClickListener clickListener) {
            // Inflated without attaching, since RecyclerView attaches the cell view itself.
            super(((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutRes, parent, false));
            this.clickListener = clickListener;
            itemView.setOnClickListener(this);
            thumbnail = (CropCenterAndRotateImageView) itemView.findViewById(R.id.thumbnail);
            thumbnail.initialize();
            checkBox = (CheckableView) itemView.findViewById(R.id.check_box);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            // The icon, metadata and badge views are looked up by id and may be left out of a
            // custom item layout; icon and metadata are null-checked or marked nullable.
            if (icon != null) {
                icon.setImageDrawable(VectorDrawableCompat.create(parent.getResources(), R.drawable.ic_media_icon, null));
            }
            metadataView = (TextView) itemView.findViewById(R.id.metadata);
            log.d("metadata view : " + metadataView);
            badgeView = itemView.findViewById(R.id.badge);
        }

        @Override
        public void onClick(final View view) {
            // onItemClick does not use its parent argument, so null is passed.
            clickListener.onItemClick(null, view, getAdapterPosition(), getItemId());
        }
    }

    /**
     * Name and bucket ids of a gallery folder.
     */
    public static class FolderData implements Serializable {

        /**
         * Fixed so saved instance state stays readable by this class.
         */
        private static final long serialVersionUID = -313395024291517651L;
        private final String mFolderName;
        // Bucket ids of the gallery folder.
        private Set<Long> mFolderBucketIds = new HashSet<>();

        public FolderData(String folderName, Collection<Long> folders) {
            mFolderName = folderName;

            // Ids go into a HashSet, so duplicates collapse; folders must not be null.
            mFolderBucketIds.addAll(folders);
        }

        public String getFolderName() {
            return mFolderName;
        }

        /**
         * Returns the live set, not a copy.
         */
        public Set<Long> getFolderBucketIds() {
            return mFolderBucketIds;
        }
    }
}
