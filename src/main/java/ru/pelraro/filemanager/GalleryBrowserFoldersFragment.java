/*
 * Groups loaded media thumbnails into folder tiles and shows them in a vertical grid; tapping a
 * tile opens that folder. Theme attributes read in onAttach choose the screen layout, the per-tile
 * layouts and how many previews a tile holds. onCreateView then builds the RecyclerView, its
 * FoldersAdapter and a scroll helper. When the inherited loader delivers files, buildFolders sorts
 * each file into an all-media tile, a camera tile for files under the excluded paths, or a tile
 * per bucket name, and keeps up to columnCount newest previews for each. The adapter picks a tile
 * layout from how many previews a folder has, loads them asynchronously and reports taps to the
 * hosting GalleryActivity.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ru.filemanager.res.Colors;
import ru.filemanager.res.Dimens;
import ru.filemanager.res.Drawables;
import ru.filemanager.res.Ids;
import ru.filemanager.res.Layouts;
import ru.filemanager.res.Strings;
import ru.filemanager.res.Styleables;
import ru.pelraro.filemanager.loaders.AsyncThumbnailLoaderImpl;
import ru.pelraro.filemanager.thumbsource.ThumbnailInfo;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;
import ru.pelraro.uikit.hiding.controller.Controller;
import ru.pelraro.uikit.hiding.controller.ControllerListener;
import ru.pelraro.uikit.animation.HidingScrollListener;
import ru.pelraro.utils.StorageLocations;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "GalleryBrowserFoldersFragment")
public class GalleryBrowserFoldersFragment extends GalleryLoaderFragment {
    private static final Log log = Log.getLog(GalleryBrowserFoldersFragment.class);
    /**
     * Path prefixes are read once when the class loads; isExcludedPath compares each file's URI
     * path against them.
     */
    private static final String[] excludedPaths = StorageLocations.getExcludedPaths();
    /**
     * Built in onCreateView. It is registered as the controller listener only between onResume and
     * onPause.
     */
    private BaseBrowser.ScrollHelper scrollHelper;
    /**
     * Both listeners point to the hosting GalleryActivity and are set in onAttach. The selection
     * host decides which files count as selected when folders are built.
     */
    private ItemClickListener<MediaFolderData> folderListener;
    private BrowserHost<SelectedFileInfo> selectionListener;
    private FoldersAdapter adapter;
    /**
     * Tile layouts for folders showing one to four previews; getLayoutResource selects them by
     * view type 0 to 3.
     */
    private int singleItemLayoutRes;
    private int twoItemLayoutRes;
    private int threeItemLayoutRes;
    private int fourItemLayoutRes;
    /**
     * Screen layout inflated by onCreateView, so it must already have been read from the theme in
     * onAttach.
     */
    private int layoutRes;
    private View emptyView;
    /**
     * Number of previews kept per folder, from the theme's thumbsPerFolder attribute and never
     * below 1. insertSorted also caps it at 4, the size of the preview arrays.
     */
    private int columnCount;

    /**
     * The parameters travel in the argument bundle so they are restored with the fragment;
     * onCreateView reads them back under the same key.
     */
    public static GalleryBrowserFoldersFragment newInstance(GalleryBaseFragment.GalleryParams params) {
        GalleryBrowserFoldersFragment result = new GalleryBrowserFoldersFragment();
        result.setArguments(createArguments(params));
        return result;
    }

    protected static Bundle createArguments(GalleryBaseFragment.GalleryParams params) {
        Bundle bundle = new Bundle(1);
        bundle.putSerializable("GALLERY_SHOW_EXTRA_PARAMS", params);
        return bundle;
    }

    /**
     * The all-media tile has a name but no bucket ids. addFile fills its counts and previews from
     * every file.
     */
    public static MediaFolderData createAllFolder(Context context) {
        return new MediaFolderData(context.getString(Strings.all_media));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // galleryParams must be set here, before any load result arrives, because
        // filterByMediaType reads it to drop images or videos.
        this.galleryParams = (GalleryBaseFragment.GalleryParams) getArguments().getSerializable("GALLERY_SHOW_EXTRA_PARAMS");
        View view = inflater.inflate(this.layoutRes, container, false);
        setRecyclerView((RecyclerView) view.findViewById(Ids.folders_list));
        this.adapter = new FoldersAdapter(getActivity());
        // Stable ids come from getItemId, which hashes each folder's bucket id set.
        this.adapter.setHasStableIds(true);
        this.emptyView = view.findViewById(Ids.empty_view);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getSpanCount());
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // The scroll helper shares this layout manager and adapter. onResume hands it to the
        // activity's controller as a listener.
        this.scrollHelper = new BaseBrowser.ScrollHelper(layoutManager, this.adapter);
        getRecyclerView().setLayoutManager(layoutManager);
        addDecorations(getRecyclerView(), layoutManager, this.adapter);
        getRecyclerView().setAdapter(this.adapter);
        // The host activity must also be a BaseBrowser. Scrolling this list is reported to its
        // controller through HidingScrollListener.
        Controller controller = ((BaseBrowser) getActivity()).getController();
        getRecyclerView().setOnScrollListener(new HidingScrollListener(getActivity(), controller));
        return view;
    }

    @Override
    @Nullable
    protected View getEmptyView() {
        return this.emptyView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected int getColumnWidth() {
        return getResources().getDimensionPixelSize(Dimens.folder_column_width);
    }

    @Override
    protected int getSpanCount() {
        // One span per folder column that fits across the screen.
        return getColumnCount();
    }

    // A preview is decoded at the folder column's width.
    private int getThumbnailSize() {
        return getColumnWidth();
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast to GalleryActivity supplies both listeners. Theme attributes are read here
        // because onCreateView needs layoutRes; any other host activity fails at attach time.
        super.onAttach(activity);
        if (activity instanceof GalleryActivity) {
            this.folderListener = (GalleryActivity) activity;
            this.selectionListener = (GalleryActivity) activity;
            readThemeAttributes();
            return;
        }
        throw new IllegalStateException(activity + " must extends GalleryActivity");
    }

    private ControllerListener getControllerListener() {
        return this.scrollHelper;
    }

    private void readThemeAttributes() {
        TypedArray a = null;
        try {
            // Attributes are taken from the activity theme with no attribute set and no default
            // style, so each value falls back to the built-in layout when the theme leaves it out.
            a = getActivity().getTheme().obtainStyledAttributes(null, Styleables.GalleryFolders, 0, 0);
            this.layoutRes = a.getResourceId(Styleables.GalleryFolders_foldersLayout, Layouts.gallery_folders);
            this.singleItemLayoutRes = a.getResourceId(Styleables.GalleryFolders_oneThumbLayout, Layouts.folder_one_thumb);
            this.twoItemLayoutRes = a.getResourceId(Styleables.GalleryFolders_twoThumbsLayout, Layouts.folder_two_thumbs);
            this.threeItemLayoutRes = a.getResourceId(Styleables.GalleryFolders_threeThumbsLayout, Layouts.folder_three_thumbs);
            this.fourItemLayoutRes = a.getResourceId(Styleables.GalleryFolders_fourThumbsLayout, Layouts.folder_four_thumbs);
            // The default is 4 previews. Zero or negative values become 1, so the columnCount - 1
            // cap in getLayoutIndex never goes below 0.
            this.columnCount = Math.max(1, a.getInteger(Styleables.GalleryFolders_thumbsPerFolder, 4));
        } finally {
            if (a != null) {
                // Recycled in finally so the TypedArray is returned even if a lookup throws.
                a.recycle();
            }
        }
    }

    @Override
    public void handleClick() {
    }

    /**
     * With no bucket ids the loader uses id 0 and no id filter, so every thumbnail from the source
     * reaches onFilesLoaded.
     */
    @Override
    protected Collection<Long> getBucketIds() {
        return null;
    }

    @Override
    protected void onFilesLoaded(List<ThumbnailInfo> thumbnails) {
        buildFolders(thumbnails);
    }

    /**
     * Tiles appear in this order: all media when any file was added, then camera when any
     * excluded-path file was added, then one tile per bucket name in the TreeMap's order of
     * lowercased names. For example, buckets "Screenshots" and "downloads" come out as downloads,
     * Screenshots. Each call replaces the adapter's whole list.
     */
    private void buildFolders(List<ThumbnailInfo> thumbnails) {
        Map<String, MediaFolderData> folders = new TreeMap<>();
        MediaFolderData allFolder = createAllFolder(getContext());
        MediaFolderData cameraFolder = new MediaFolderData(getString(Strings.camera));
        cameraFolder.isCameraFolder = true;
        addAllFiles(thumbnails, folders, allFolder, cameraFolder);
        List<MediaFolderData> list = new ArrayList<>();
        if (allFolder.totalCount > 0) {
            list.add(allFolder);
        }
        // The camera tile starts with an empty id set, so a non-empty set means at least one file
        // landed in it.
        if (cameraFolder.bucketIds != null && cameraFolder.bucketIds.size() > 0) {
            list.add(cameraFolder);
        }
        list.addAll(folders.values());
        this.adapter.setFolders(list);
    }

    private void addAllFiles(List<ThumbnailInfo> files, Map<String, MediaFolderData> folders, MediaFolderData allFolder, MediaFolderData cameraFolder) {
        for (ThumbnailInfo file : files) {
            addFile(file, folders, allFolder, cameraFolder);
        }
    }

    /**
     * Each file counts once in its own tile and once in the all-media tile. Bucket names are
     * matched after lowercasing, so buckets whose names differ only in case share one tile; its id
     * set then holds both ids and it keeps the name of the first file seen.
     */
    private void addFile(ThumbnailInfo file, Map<String, MediaFolderData> folders, MediaFolderData allFolder, MediaFolderData cameraFolder) {
        MediaFolderData folder;
        if (isExcludedPath(file)) {
            folder = cameraFolder;
        } else {
            folder = folders.get(file.getBucketName().toLowerCase());
            if (folder == null) {
                folder = new MediaFolderData(file.getBucketId(), file.getBucketName());
                folders.put(folder.name.toLowerCase(), folder);
            }
        }
        // Adding an id that is already present changes nothing, since bucketIds is a set.
        folder.bucketIds.add(Long.valueOf(file.getBucketId()));
        folder.totalCount++;
        allFolder.totalCount++;
        // Selected files feed only the selected preview arrays and unselected files only the plain
        // arrays, so a tile can show its selected files instead of its newest ones.
        if (this.selectionListener.isSelected(SelectedFileInfo.fromThumbnail(file))) {
            folder.selectedCount++;
            insertSorted(folder.selectedImageList, file);
            allFolder.selectedCount++;
            insertSorted(allFolder.selectedImageList, file);
            return;
        }
        insertSorted(folder.imageList, file);
        insertSorted(allFolder.imageList, file);
    }

    // Files under these paths are collected into the camera folder.
    private boolean isExcludedPath(ThumbnailInfo file) {
        boolean isExcluded = false;
        for (String path : excludedPaths) {
            if (file.getUri().getPath().startsWith(path)) {
                isExcluded = true;
                break;
            }
        }
        return isExcluded;
    }

    // Keeps the first columnCount slots ordered by date, newest first.
    private void insertSorted(ThumbnailInfo[] items, ThumbnailInfo item) {
        // Only the first min(4, columnCount) slots are used. With columnCount 4, slots holding
        // dates 50, 30, empty, empty and a new item dated 40: slot 0 is newer, slot 1 is older, so
        // the slots shift right to give 50, 40, 30, empty. An item no newer than any filled slot
        // goes into the first empty one; when every slot is full and none is older, the item is
        // dropped.
        for (int i = 0; i < Math.min(items.length, this.columnCount); i++) {
            if (items[i] == null) {
                items[i] = item;
                return;
            } else if (items[i].getDateModified() < item.getDateModified()) {
                // Moves slots i through limit-2 one place right, so the item in the last used slot
                // falls off.
                System.arraycopy(items, i, items, i + 1, (Math.min(items.length, this.columnCount) - 1) - i);
                items[i] = item;
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            setupActionBar();
        }
        // Pairs with removeListener in onPause, so the scroll helper hears the controller only
        // while the fragment is resumed.
        Controller controller = ((BaseBrowser) getActivity()).getController();
        controller.addListener(getControllerListener());
    }

    /**
     * Sets the up icon and title for the folder list and tells the activity it is no longer inside
     * a folder.
     */
    protected void setupActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(Drawables.ic_home_up);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(Strings.folders_title);
        ((GalleryActivity) getActivity()).setInsideFolder(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Controller controller = ((BaseBrowser) getActivity()).getController();
        controller.removeListener(getControllerListener());
    }

    @LogConfig(logLevel = Level.V, logTag = "FoldersAdapter")
    class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.FolderViewHolder> {
        private final Log log = Log.getLog(FoldersAdapter.class);
        private final String selectedLabel;
        private final LayoutInflater inflater;
        private List<MediaFolderData> folders;
        /**
         * The cache budget and the preview edge length are fixed at construction from the
         * fragment's sizes.
         */
        private long cacheSize;
        private int imageSize;

        public FoldersAdapter(Context context) {
            this.selectedLabel = context.getString(Strings.selected_count_separator);
            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            // The argument is columnCount times the span count times the row height, plus 5. With
            // 4 previews, 3 spans and a row height of 200, that is 2405.
            this.cacheSize = GalleryBrowserFoldersFragment.this.calculateCacheBytes(((GalleryBrowserFoldersFragment.this.columnCount * GalleryBrowserFoldersFragment.this.getSpanCount()) * GalleryBrowserFoldersFragment.this.getRowHeight()) + 5);
            this.imageSize = GalleryBrowserFoldersFragment.this.getThumbnailSize();
        }

        /**
         * The list is used as given and the whole grid is redrawn. Before the first call the
         * adapter reports zero items.
         */
        public void setFolders(List<MediaFolderData> folders) {
            this.folders = folders;
            super.notifyDataSetChanged();
            this.log.d("setData ");
        }

        @Override
        public int getItemCount() {
            return this.folders == null ? 0 : this.folders.size();
        }

        public MediaFolderData getFolder(int position) {
            return this.folders == null ? null : this.folders.get(position);
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            this.log.d("onCreateViewHolder");
            return new FolderViewHolder(parent, viewType);
        }

        @Override
        public long getItemId(int position) {
            // -1 is returned only before any data is set, when there are no rows to ask about.
            if (this.folders == null) {
                return -1;
            }
            // Uses the id set's own hashCode, the sum of the Long hash codes, rather than
            // MediaFolderData.hashCode. Tiles with equal id sets get equal ids.
            return (long) this.folders.get(position).bucketIds.hashCode();
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int position) {
            MediaFolderData folder = getFolder(position);
            holder.folder = folder;
            this.log.d("onBindViewHolder, start " + holder.folder.name);
            holder.titleView.setText(folder.name);
            CheckableView checkBox = holder.checkBox;
            // A tile shows as checked when any of its files is selected.
            boolean z = folder.selectedCount > 0;
            if (checkBox != null) {
                checkBox.setChecked(z);
            }
            // Makes the same choice as getItemViewType, so the number of previews loaded matches
            // the layout inflated for this view type.
            if (folder.selectedImageList[0] != null) {
                loadThumbnails(folder.selectedImageList, holder.thumbViews);
            } else {
                loadThumbnails(folder.imageList, holder.thumbViews);
            }
            String totalCount = String.valueOf(folder.totalCount);
            if (holder.totalCountView != null) {
                holder.totalCountView.setText(totalCount);
                // 8 and 0 are View.GONE and View.VISIBLE. The plain total shows only when nothing
                // is selected; otherwise the selected line replaces it.
                holder.totalCountView.setVisibility(folder.selectedCount > 0 ? 8 : 0);
            }
            if (holder.selectedCountView != null) {
                // For 2 selected out of 10, this shows 2, then the separator string, then 10.
                holder.selectedCountView.setText((String.valueOf(folder.selectedCount) + " " + this.selectedLabel + " ") + totalCount);
                holder.selectedCountView.setVisibility(folder.selectedCount > 0 ? 0 : 8);
            }
            this.log.d("onBindViewHolder, finish " + holder.folder.name);
        }

        @Override
        public void onViewRecycled(FolderViewHolder holder) {
            super.onViewRecycled(holder);
            MediaFolderData folder = holder.folder;
            this.log.d("onViewRecycled, start " + folder.name + ", toString = " + folder.toString());
            // Clears the previews so a recycled tile does not show the previous folder's images
            // while new ones load.
            for (CropCenterAndRotateImageView imageView : holder.thumbViews) {
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                }
            }
            this.log.d("onViewRecycled, finish " + folder.name);
        }

        @Override
        public int getItemViewType(int position) {
            return getLayoutIndex(getFolder(position).selectedImageList[0] == null ? getFolder(position).imageList : getFolder(position).selectedImageList);
        }

        /**
         * Returns the number of filled leading slots minus one, capped at columnCount - 1; slot 0
         * is taken as filled. With slots 0 and 1 filled and columnCount 4, slot 2 is empty and the
         * index is 1, the two-preview layout. With columnCount 1, every folder gets index 0.
         */
        private int getLayoutIndex(ThumbnailInfo[] imageList) {
            if (imageList[1] == null) {
                return Math.min(0, GalleryBrowserFoldersFragment.this.columnCount - 1);
            }
            if (imageList[2] == null) {
                return Math.min(1, GalleryBrowserFoldersFragment.this.columnCount - 1);
            }
            if (imageList[3] == null) {
                return Math.min(2, GalleryBrowserFoldersFragment.this.columnCount - 1);
            }
            return Math.min(3, GalleryBrowserFoldersFragment.this.columnCount - 1);
        }

        /**
         * Maps view types 0 to 3 to the theme's one- to four-preview layouts. Any other value
         * throws, though getLayoutIndex returns only 0 to 3.
         */
        private int getLayoutResource(int viewType) {
            int result;
            switch (viewType) {
                case 0:
                    result = GalleryBrowserFoldersFragment.this.singleItemLayoutRes;
                    break;
                case 1:
                    result = GalleryBrowserFoldersFragment.this.twoItemLayoutRes;
                    break;
                case 2:
                    result = GalleryBrowserFoldersFragment.this.threeItemLayoutRes;
                    break;
                case 3:
                    result = GalleryBrowserFoldersFragment.this.fourItemLayoutRes;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return result;
        }

        private void loadThumbnails(ThumbnailInfo[] imageList, CropCenterAndRotateImageView[] thumbViews) {
            // Stops at the first empty slot, since insertSorted fills slots from the front.
            for (int i = 0; i < imageList.length && imageList[i] != null; i++) {
                GalleryBrowserFoldersFragment.this.adapter.loadThumbnail(imageList[i], thumbViews[i]);
            }
        }

        private void loadThumbnail(ThumbnailInfo file, CropCenterAndRotateImageView thumbView) {
            // The background and cleared image show while the async loader works. The request asks
            // for a square of imageSize, the folder column width.
            thumbView.setBackgroundResource(Colors.thumb_background);
            thumbView.setImageDrawable(null);
            AsyncThumbnailLoaderImpl.getInstance(GalleryBrowserFoldersFragment.this.getContext()).load(file, thumbView, this.imageSize, this.imageSize, new BaseUploadCommand(GalleryBrowserFoldersFragment.this.getDrawables()), this.cacheSize);
        }

        class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView titleView;
            /**
             * Slots that a layout lacks stay null; a one-preview layout finds only thumb_first.
             */
            CropCenterAndRotateImageView[] thumbViews = new CropCenterAndRotateImageView[4];
            TextView totalCountView;
            TextView selectedCountView;
            CheckableView checkBox;
            MediaFolderData folder;

            /**
             * The view type from getItemViewType decides which layout is inflated.
             */
            public FolderViewHolder(ViewGroup parent, int viewType) {
                super(FoldersAdapter.this.inflater.inflate(FoldersAdapter.this.getLayoutResource(viewType), parent, false));
                this.itemView.setOnClickListener(this);
                this.titleView = (TextView) this.itemView.findViewById(Ids.folder_name);
                this.thumbViews[0] = (CropCenterAndRotateImageView) this.itemView.findViewById(Ids.thumb_first);
                this.thumbViews[1] = (CropCenterAndRotateImageView) this.itemView.findViewById(Ids.thumb_second);
                this.thumbViews[2] = (CropCenterAndRotateImageView) this.itemView.findViewById(Ids.thumb_third);
                this.thumbViews[3] = (CropCenterAndRotateImageView) this.itemView.findViewById(Ids.thumb_fourth);
                for (CropCenterAndRotateImageView thumbView : this.thumbViews) {
                    if (thumbView != null) {
                        thumbView.enableCropCenter();
                    }
                }
                // The checkbox and the count views are optional; onBindViewHolder skips any that
                // the layout lacks.
                this.checkBox = (CheckableView) this.itemView.findViewById(Ids.folder_check);
                this.totalCountView = (TextView) this.itemView.findViewById(Ids.total_count);
                this.selectedCountView = (TextView) this.itemView.findViewById(Ids.selected_count);
            }

            @Override
            public void onClick(View v) {
                // Reports the folder most recently bound to this holder.
                GalleryBrowserFoldersFragment.this.folderListener.onItemClick(this.folder);
            }
        }
    }

    @LogConfig(logLevel = Level.V, logTag = "MediaFolderData")
    public static class MediaFolderData {
        private static final Log log = Log.getLog(MediaFolderData.class);
        int selectedCount;
        boolean isCameraFolder;
        Set<Long> bucketIds = new HashSet<>(1);
        final String name;
        /**
         * Up to four previews, newest first, for unselected and selected files; insertSorted keeps
         * them in order.
         */
        ThumbnailInfo[] imageList = new ThumbnailInfo[4];
        ThumbnailInfo[] selectedImageList = new ThumbnailInfo[4];
        /**
         * Counts every file added, selected or not; selectedCount counts only the selected ones.
         */
        int totalCount;

        MediaFolderData(long bucketId, String name) {
            this.bucketIds.add(Long.valueOf(bucketId));
            this.name = name;
        }

        MediaFolderData(String name) {
            this.name = name;
        }

        @Override
        public int hashCode() {
            // XORs the ids and keeps the low 32 bits, so ids 3 and 5 give 6. The empty set of the
            // all-media tile hashes to 0.
            long hash = 0;
            for (Long bucketId : this.bucketIds) {
                hash ^= bucketId.longValue();
            }
            return (int) hash;
        }

        @Override
        public boolean equals(Object other) {
            if (other == null || !(other instanceof MediaFolderData)) {
                return false;
            }
            MediaFolderData other1 = (MediaFolderData) other;
            if (this.bucketIds.size() != other1.bucketIds.size()) {
                return false;
            }
            return this.bucketIds.equals(other1.bucketIds);
        }

        /**
         * Passes the name and this same id set on to the media screen.
         */
        public GalleryMediaFragment.FolderData toFolderData() {
            return new GalleryMediaFragment.FolderData(this.name, this.bucketIds);
        }

        @Override
        public String toString() {
            return "MediaFolderData{isCameraFolder=" + this.isCameraFolder + ", bucketIds=" + this.bucketIds + ", name='" + this.name + '\'' + ", imageList=" + Arrays.toString(this.imageList) + ", selectedImageList=" + Arrays.toString(this.selectedImageList) + ", selectedCount=" + this.selectedCount + ", totalCount=" + this.totalCount + '}';
        }
    }
}
