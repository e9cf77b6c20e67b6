/*
 * Lists one folder in a RecyclerView, folders first, and lets the user toggle files into a
 * selection that the host activity holds. The host must be a FileBrowserActivity. It opens a
 * folder when a folder row is clicked, and it stores the selection that each file row reads when
 * bound. onCreate settles the folder and filter, onCreateView builds the list, adapter and scroll
 * condition and then calls loadFiles, and onResume/onPause add and remove that condition on the
 * host's visibility controller. The files field is shared by loadFiles, the select-all listener
 * and row clicks, which drop entries whose file has vanished and keep the empty view in step.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import ru.filemanager.res.Drawables;
import ru.filemanager.res.Ids;
import ru.filemanager.res.Layouts;
import ru.filemanager.res.Styleables;
import ru.pelraro.filemanager.mediacursor.FileTypeResolver;
import ru.pelraro.uikit.animation.HidingScrollListener;
import ru.pelraro.uikit.animation.visibility.VisibilityCondition;
import ru.pelraro.uikit.animation.VisibilityController;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.uikit.view.CheckableLinearLayout;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.utils.StorageLocations;

@LogConfig(logLevel = Level.V, logTag = "ExternalFileBrowserFragment")
public class ExternalFileBrowserFragment extends Fragment {

    private static final Log log = Log.getLog(ExternalFileBrowserFragment.class);
    private static final String EXTRA_FILE_FILTER = "extra_file_filter";
    private static final String EXTRA_FOLDER_PATH = "extra_folder_path";
    private static final String EXTRA_CURRENT_FOLDER = "current_folder";
    private static final String EXTRA_FIRST_VISIBILE_POSITION = "first_visibile_position";
    /**
     * Storage roots keyed by name; when there is more than one, the "/" folder lists these roots
     * instead of a real directory, and with one only the "sdCard" entry is used.
     */
    protected final Map<String, File> roots = StorageLocations.getRoots();
    protected BrowserHost<String> selection;
    protected View emptyView;
    protected FileListCursorAdapter adapter;
    protected FolderNavigator<String> listener;
    private String currentFolder;
    /**
     * Starts as an immutable empty list so the empty view and the select-all loop work before any
     * load; loadFiles replaces it with a mutable ArrayList that row clicks and select-all may
     * shrink.
     */
    private List<File> files = Collections.emptyList();
    private RecyclerView recyclerView;
    private EdgePaddingDecoration decoration;
    private LinearLayoutManager layoutManager;
    /**
     * Direction of the next select-all press: true selects every existing file, false clears them.
     * It flips after each press and is reset to true by any single file click.
     */
    private boolean selectAll = true;
    private VisibilityCondition scrollHelper;
    private FileFilter fileFilter;
    private int folderLayoutRes;
    private int fileLayoutRes;
    /**
     * Walks the list backwards so removing a vanished file at i does not shift indices still to be
     * visited; e.g. with [a, b, c] and b deleted, c is handled at 2, b is removed at 1, and a is
     * still at 0. Only regular files change selection; existing folders are skipped.
     */
    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // finally it must be !selectAll
            for (int i = files.size() - 1; i >= 0; i--) {
                final File file = files.get(i);
                if (FileUtils.exists(file)) {
                    if (file.isFile()) {
                        if (selectAll && !selection.isSelected(file.getAbsolutePath())) {
                            selection.setSelected(file.getAbsolutePath(), true);
                        } else if (!selectAll) {
                            selection.setSelected(file.getAbsolutePath(), false);
                        }
                        adapter.notifyItemChanged(i);
                    }
                }
                else {
                    // The path is deselected too, so the host keeps no selection for a file that
                    // is no longer listed.
                    files.remove(i);
                    selection.setSelected(file.getAbsolutePath(), false);
                    adapter.notifyItemRemoved(i);
                }
            }

            selectAll = !selectAll;
            selection.onSelectionChanged();
            updateEmptyView();
        }
    };

    /**
     * Puts the start folder and optional filter into the arguments; the filter is cast to
     * Serializable, so a non-null filter that does not implement it throws ClassCastException
     * here.
     */
    public static ExternalFileBrowserFragment newInstance(String rootFolder, FileFilter fileFilter) {
        final ExternalFileBrowserFragment fragment = new ExternalFileBrowserFragment();
        final Bundle args = new Bundle();
        args.putString(EXTRA_FOLDER_PATH, rootFolder);
        args.putSerializable(EXTRA_FILE_FILTER, (Serializable) fileFilter);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Folder rows call this; the host's openFolder receives the absolute path and handles the
     * navigation.
     */
    protected void openFile(File file) {
        listener.openFolder(file.getAbsolutePath());
    }

    /**
     * A click on a present file flips its selection and rebinds every row; a click on a vanished
     * file removes it from the list and from the selection instead. Either way the host is told
     * the selection changed, and selectAll is reset to true so the next select-all press selects.
     */
    private void onFileClicked(File file, int position) {
        final String path = file.getAbsolutePath();
        if (FileUtils.exists(file)) {
            final boolean isChecked = selection.isSelected(path);
            selection.setSelected(path, !isChecked);
            selectAll = true;
            adapter.notifyDataSetChanged();
        }
        else {
            files.remove(position);
            if (selection.isSelected(path)) {
                selection.setSelected(path, false);
            }
            adapter.notifyItemRemoved(position);
        }
        selection.onSelectionChanged();
        updateEmptyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The folder is read back in onCreate, and the position is reapplied with scrollToPosition
        // in onCreateView.
        outState.putString(EXTRA_CURRENT_FOLDER, currentFolder);
        outState.putInt(EXTRA_FIRST_VISIBILE_POSITION, layoutManager.findFirstVisibleItemPosition());
    }

    /**
     * Null means the default: "/" when several storages exist, so the storages themselves are
     * listed, otherwise the absolute path of the "sdCard" root.
     */
    protected void setCurrentFolder(String currentFolder) {
        if (currentFolder == null && roots.size() > 1) {
            this.currentFolder = "/";
        } else if (currentFolder == null) {
            this.currentFolder = roots.get("sdCard").getAbsolutePath();
        } else {
            this.currentFolder = currentFolder;
        }
    }

    /**
     * Reads the row layouts from the theme's FileBrowser attributes and falls back to the built-in
     * layouts. This must run before any holder is created because both holders inflate these
     * fields. The TypedArray is recycled in finally even if reading fails.
     */
    protected void loadStyleAttributes() {
        TypedArray attributes = null;
        try {
            attributes = getActivity().getTheme().obtainStyledAttributes(null, Styleables.FileBrowser, 0, 0);
            fileLayoutRes = attributes.getResourceId(Styleables.FileBrowser_fileItemLayout, Layouts.file_item);
            folderLayoutRes = attributes.getResourceId(Styleables.FileBrowser_folderItemLayout, Layouts.folder_item);
        } finally {
            if (attributes != null) {
                attributes.recycle();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved folder is read first, but arguments are applied afterwards, so when both exist
        // the argument folder replaces it.
        if (savedInstanceState != null) {
            currentFolder = savedInstanceState.getString(EXTRA_CURRENT_FOLDER);
        }

        if (getArguments() != null) {
            setCurrentFolder(getArguments().getString(EXTRA_FOLDER_PATH));
            fileFilter = (FileFilter) getArguments().getSerializable(EXTRA_FILE_FILTER);
        } else {
            // Without arguments there is also no user filter, so only the default filter applies.
            setCurrentFolder(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshOnPreDraw();
        ((FileBrowserActivity) getActivity()).getVisibilityController().addCondition(getScrollHelper());
    }

    /**
     * Registers a one-shot pre-draw listener that removes itself and rebinds all rows just before
     * the next frame, so selection changes made elsewhere show on return; returning true lets that
     * frame draw. It needs getView to be non-null, which holds from onResume on.
     */
    protected void refreshOnPreDraw() {
        final View view = getView();
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        ((BaseBrowser) getActivity()).getHeaderAnimator().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((FileBrowserActivity) getActivity()).onFolderOpened(currentFolder);
        // Order matters here: style attributes are read before the adapter creates holders, and
        // setupRecyclerView runs before setAdapter because it assigns recyclerView and
        // layoutManager. The adapter exists before initScrollHelper, and loadFiles comes last
        // since it uses the adapter and emptyView.
        final View view = inflater.inflate(Layouts.file_browser_fragment, container, false);
        loadStyleAttributes();

        final RecyclerView listView = (RecyclerView) view.findViewById(Ids.file_list);
        setupRecyclerView(listView);

        emptyView = view.findViewById(Ids.empty_view);

        adapter = new FileListCursorAdapter(getActivity(), Collections.<File>emptyList());
        recyclerView.setAdapter(adapter);

        if (savedInstanceState != null) {
            int i = savedInstanceState.getInt(EXTRA_FIRST_VISIBILE_POSITION);
            layoutManager.scrollToPosition(i);
        }

        initScrollHelper();

        // The host's select-all control is wired to this fragment's listener, and
        // onSelectionChanged fires once so the host reflects the current selection straight away.
        selection.setSelectAllListener(selectAllListener);
        selection.onSelectionChanged();

        loadFiles();

        return view;
    }

    protected void setupRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        decoration = new EdgePaddingDecoration();
        recyclerView.addItemDecoration(decoration);

        VisibilityController controller = ((FileBrowserActivity) getActivity()).getVisibilityController();
        recyclerView.setOnScrollListener(new HidingScrollListener(getActivity(), controller));
    }

    protected void initScrollHelper() {
        // Built from the layout manager and adapter; it is registered with the host's visibility
        // controller only between onResume and onPause.
        scrollHelper = new BaseBrowser.ListScrollCondition(layoutManager, adapter);
    }

    protected int getTopOffset() {
        return ((FileBrowserActivity) getActivity()).getListTopOffset();
    }

    protected int getBottomOffset() {
        return ((FileBrowserActivity) getActivity()).getListBottomOffset();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must provide both navigation and selection; any other activity fails at attach.
        if (!(activity instanceof FileBrowserActivity)) {
            throw new IllegalStateException(activity + " must extends GalleryActivity");
        }

        listener = (FileBrowserActivity) activity;
        selection = (FileBrowserActivity) activity;
    }

    private VisibilityCondition getScrollHelper() {
        return scrollHelper;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((FileBrowserActivity) getActivity()).getVisibilityController().removeCondition(getScrollHelper());
    }

    /**
     * Resolves the directory, lists it through the combined filter, sorts it and hands it to the
     * adapter. The multi-storage root case gives only the storage list to the adapter and returns
     * early, leaving the files field and the empty view as they were.
     */
    protected void loadFiles() {
        File rootDir;
        if (currentFolder.equalsIgnoreCase("/")) {
            // with several storages the root shows the storages themselves
            if(roots.size() > 1)
            {
                adapter.setFiles(new ArrayList<File>(roots.values()));
                return;
            }
            else
            {
                rootDir = roots.get("sdCard");
            }
        } else {
            rootDir = new File(currentFolder);
        }

        // listFiles returns null when rootDir is not a directory or cannot be read; that case and
        // an empty result both hide the select-all control.
        File[] files = rootDir.listFiles(new CombinedFileFilter(fileFilter, getDefaultFilter()));

        if (files == null || files.length == 0) {
            selection.setSelectAllVisible(false);
        }
        else {
            Arrays.sort(files, getSortComparator());
            this.files = new ArrayList<File>(Arrays.asList(files));
            adapter.setFiles(this.files);

            final boolean browsable = ((BaseBrowser) getActivity()).isSelectionAllowed();
            // Select-all is offered only when the listing holds at least one regular file and the
            // host allows selection; a folder-only listing hides it.
            selection.setSelectAllVisible(containsFile(files) && browsable);
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        int visibility = this.files.size() == 0 ? View.VISIBLE : View.GONE;
        emptyView.setVisibility(visibility);
    }

    /**
     * Folders sort before files; within each group File.compareTo orders by pathname, e.g. folder
     * "/x/b" comes before file "/x/a".
     */
    protected Comparator<File> getSortComparator() {
        return new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    return -1;
                } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                    return 1;
                }
                return lhs.compareTo(rhs);
            }
        };
    }

    /**
     * Whatever this returns must always pass, in addition to the user filter.
     */
    protected FileFilter getDefaultFilter() {
        return CombinedFileFilter.nonEmpty;
    }

    private boolean containsFile(File[] files) {
        for (File f : files) {
            if (f.isFile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts a file only when the required filter and then the user filter both accept it; a null
     * user filter becomes accept-all, so only the required one counts.
     */
    private static class CombinedFileFilter implements FileFilter {

        static final FileFilter acceptAll = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return true;
            }
        };

        static final FileFilter nonEmpty = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Folders always pass; other entries need a length above zero, so empty files are
                // hidden, and File.length also gives 0 for a missing file.
                return file.isDirectory() || file.length() > 0;
            }
        };

        private FileFilter userFilter;

        private FileFilter requiredFilter;

        CombinedFileFilter(@Nullable FileFilter userFilter, @NonNull FileFilter requiredFilter) {
            this.userFilter = (userFilter != null) ? userFilter : acceptAll;
            this.requiredFilter = requiredFilter;
        }

        @Override
        public boolean accept(File file) {
            return requiredFilter.accept(file) && userFilter.accept(file);
        }
    }

    /**
     * Binds the fragment's file list to rows: view type 0 is a file row showing selection state,
     * and 1 is a folder row that navigates when clicked. The list is held by reference, so the
     * fragment's removals from the same list are reported here with notifyItemRemoved.
     */
    @LogConfig(logLevel = Level.V, logTag = "FileListCursorAdapter")
    protected class FileListCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        protected final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");
        protected List<File> files;
        protected LayoutInflater inflater;
        private Context context;
        private FileTypeResolver iconResolver;

        public FileListCursorAdapter(Context context, List<File> files) {
            setFiles(files);
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            iconResolver = new FileTypeResolver();
            this.context = context;
        }

        public void setFiles(List<File> files) {
            this.files = files;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return files == null ? 0 : files.size();
        }

        public File getFile(int position) {
            // A null list or an out-of-range position gives null instead of throwing.
            return files != null && files.size() > position ? files.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return files != null && files.size() > position ? files.get(position).hashCode() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            // Types come from getItemViewType; any other value leaves holder null.
            switch (viewType) {
                case 0:
                    holder = new FileViewHolder(parent);
                    break;
                case 1:
                    holder = new FolderViewHolder(parent);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0:
                    bindFileHolder((FileViewHolder) holder, position);
                    break;
                case 1:
                    bindFolderHolder((FolderViewHolder) holder, position);
            }
        }

        private void bindFileHolder(FileViewHolder holder, int position) {
            File file = getFile(position);

            // Size and modification time are read from disk at bind time.
            String date = dateFormat.format(file.lastModified());
            holder.file = file;
            holder.nameView.setText(file.getName());
            holder.detailsView.setText(FileUtils.formatFileSize(file.length()) + ", " + date);
            setFileIcon(holder.checkBox, file);

            // The selection is keyed by absolute path in the host; the checked state goes to the
            // icon, its container and the row so all three agree.
            final boolean checked = isSelected(position);
            holder.checkBox.setChecked(checked);
            holder.checkContainer.setSelected(checked);
            ((CheckableLinearLayout) holder.itemView).setChecked(checked);
        }

        private boolean isSelected(int position) {
            final File f = getFile(position);
            return selection.isSelected(f.getAbsolutePath());
        }

        private void bindFolderHolder(FolderViewHolder holder, int position) {
            holder.folder = getFile(position);
            holder.nameView.setText(holder.folder.getName());
        }

        @Override
        public int getItemViewType(int position) {
            // The directory check hits the disk at each call, so the row type follows the entry's
            // current state.
            return files.get(position).isDirectory() ? 1 : 0;
        }

        private void setFileIcon(ImageView imageView, File file) {
            // The extension including its dot goes to the resolver, e.g. "report.pdf" gives
            // ".pdf"; a name with no dot, or with its only dot at index 0 like ".nomedia", gets
            // the unknown icon.
            int extPosition = file.getName().lastIndexOf(".");

            if (extPosition > 0) {
                String file_extension = file.getName().substring(extPosition);
                imageView.setImageResource(iconResolver
                        .resolve(file_extension, context).getIconRes());
            } else {
                imageView.setImageResource(Drawables.ic_file_unknown);
            }

        }

        protected class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView iconView;
            TextView nameView;
            File folder;

            public FolderViewHolder(ViewGroup parent) {
                super(inflater.inflate(folderLayoutRes, parent, false));
                itemView.setOnClickListener(this);
                iconView = (ImageView) itemView.findViewById(Ids.folder_icon);
                nameView = (TextView) itemView.findViewById(Ids.folder_name);
            }

            @Override
            public void onClick(View v) {
                openFile(folder);
            }
        }

        private class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            View checkContainer;
            CheckableImageView checkBox;
            TextView nameView;
            TextView detailsView;
            File file;

            public FileViewHolder(ViewGroup parent) {
                super(inflater.inflate(fileLayoutRes, parent, false));
                itemView.setOnClickListener(this);
                checkContainer = itemView.findViewById(Ids.check_container);
                checkBox = (CheckableImageView) itemView.findViewById(Ids.file_icon);
                nameView = (TextView) itemView.findViewById(Ids.file_name);
                detailsView = (TextView) itemView.findViewById(Ids.file_details);
            }

            @Override
            public void onClick(View v) {
                // NO_POSITION means the holder is no longer tied to an adapter row, for example
                // just after removal, so the click is ignored.
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                onFileClicked(file, position);
            }
        }
    }

    /**
     * Adds the host's top offset above the first row and its bottom offset below the last row;
     * with a single row only the first branch runs, so it gets no bottom offset. Other rows keep
     * the base offsets.
     */
    private class EdgePaddingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            if (isFirstItem(view, parent)) {
                outRect.top = getTopOffset();
                outRect.bottom = 0;
            }
            else if (isLastItem(view, parent)) {
                outRect.top = 0;
                outRect.bottom = getBottomOffset();
            }
        }

        private boolean isLastItem(View view, RecyclerView parent) {
            return parent.getChildViewHolder(view).getAdapterPosition() == parent.getAdapter().getItemCount() - 1;
        }

        private boolean isFirstItem(View view, RecyclerView parent) {
            return parent.getChildViewHolder(view).getAdapterPosition() == 0;
        }
    }


}
