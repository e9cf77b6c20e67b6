/*
 * Lets the user pick files from device storage, or a single target folder in folder-only mode,
 * showing one browsing fragment at a time under a breadcrumb spinner in the toolbar. Folder
 * changes run through showFolder and navigateTo into setCurrentFolder, which re-resolves the
 * storage root into sdCardPath and rebuilds breadcrumbPaths and breadcrumbNames, the index-aligned
 * lists behind the spinner. Picking a spinner entry leads to navigateTo, which swaps the fragment
 * and updates currentFolder. Up and Back climb toward "/" and cancel from the top. Save returns
 * the result intent and persists savedFolder to SharedPreferences for the next launch.
 */
package ru.pelraro.filemanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.uikit.animation.VisibilityAnimator;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.utils.StorageLocations;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "ExternalFileBrowserActivity")
public class FileBrowserActivity extends BaseBrowser<String> {

    private static final Log log = Log.getLog(FileBrowserActivity.class);

    /**
     * Storage roots keyed by id, re-read on every breadcrumb rebuild; when there is more than one,
     * a "/" crumb sits above the root of the current folder.
     */
    private Map<String, File> storageLocations;
    private boolean onlyFolderMode;

    /**
     * Spinner labels, index-aligned with breadcrumbPaths; the adapter holds this same list object,
     * so it is only cleared and refilled, never reassigned.
     */
    private final List<String> breadcrumbNames = new ArrayList<>();
    /**
     * Absolute path behind each spinner entry, ordered from the top crumb down, with the current
     * folder normally last.
     */
    private final List<String> breadcrumbPaths = new LinkedList<>();
    private FolderListAdapter folderAdapter;

    /**
     * Folder shown by the hosted fragment; "/" on a fresh start, restored from the saved state
     * otherwise.
     */
    private String currentFolder;
    /**
     * Folder chosen for saving, set through setSavedFolder and persisted by saveAndFinish; null
     * when nothing was stored or the stored folder no longer exists.
     */
    private String savedFolder;
    private ActionBar actionBar;
    private Spinner folderSpinner;
    private int spinnerHeaderRes;
    private int spinnerDropDownRes;
    /**
     * Root of the current folder as found by findRootFor; navigateUp and buildBreadcrumbs compare
     * paths against it.
     */
    private String sdCardPath;

    /**
     * The fragment reports a folder path String; routing it through showFolder keeps the
     * breadcrumbs and the spinner in step with the fragment.
     */
    @Override
    public void onItemSelected(Object item) {
        String currentFolder = (String) item;
        showFolder(currentFolder);
    }

    /**
     * sdCardPath starts as the "sdCard" location before any folder is known; setCurrentFolder
     * replaces it later.
     */
    public FileBrowserActivity() {
        this.storageLocations = StorageLocations.getLocations();
        this.sdCardPath = this.storageLocations.get("sdCard").getAbsolutePath();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the folder after recreation, while the fragment itself is restored
        // by the FragmentManager.
        outState.putString("saved_actual_folder", currentFolder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readStyleAttributes();
        setContentView(R.layout.filemanager_external_filebrowser_activity);

        // extra_only_folder selects the folder variant: FolderBrowserFragment, and a single folder
        // as the result instead of a file list.
        onlyFolderMode = getIntent().getExtras().getBoolean("extra_only_folder");
        loadSavedFolder();
        if (savedInstanceState == null) {//при новом запуске (не при смене конфигурации или передаче в бэкграунд)
            currentFolder = "/";
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (onlyFolderMode) {
                transaction.add(R.id.filemanager_containter,
                        FolderBrowserFragment.newInstance(currentFolder));
            } else {
                FileFilter fileFilter = getFileFilter();
                transaction.add(R.id.filemanager_containter,
                        ExternalFileBrowserFragment.newInstance(currentFolder, fileFilter));
            }
            transaction.commit();
        } else {
            currentFolder = savedInstanceState.getString("saved_actual_folder");
        }
        // setupActionBar builds the breadcrumbs from currentFolder before creating the spinner, so
        // its initial selection index already exists.
        initViews();
        setupActionBar();
    }

    private FileFilter getFileFilter() {
        // The filter arrives as a Serializable extra and is passed to every
        // ExternalFileBrowserFragment; without the extra it is null.
        return (FileFilter) getIntent().getSerializableExtra("extra_file_filter");
    }

    /**
     * Both spinner item styles must be set in the theme's FileManager styleable; a zero id stops
     * creation with a RuntimeException, and the finally block still recycles the TypedArray.
     */
    private void readStyleAttributes() {
        TypedArray a = null;
        try {
            a = getTheme().obtainStyledAttributes(null, R.styleable.FileManager, 0, 0);
            spinnerHeaderRes = a.getResourceId(R.styleable.FileManager_android_spinnerItemStyle, 0);
            if (spinnerHeaderRes == 0) {
                throw new RuntimeException("FileBrowserSpinnerHeaderItem not specified!");
            }
            spinnerDropDownRes = a.getResourceId(R.styleable.FileManager_android_spinnerDropDownItemStyle, 0);
            if (spinnerDropDownRes == 0) {
                throw new RuntimeException("FileBrowserSpinnerDropDownFolderItem not specified!");
            }
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    private void setupActionBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.filemanager_appbar_toolbar));
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // folderAdapter is still null at this point, so setCurrentFolder fills the lists without
        // notifying; the adapter created next reads them directly.
        setCurrentFolder(currentFolder);
        folderAdapter = new FolderListAdapter(this, spinnerHeaderRes, breadcrumbNames, spinnerDropDownRes);
        setupSpinner();
    }

    @SuppressLint("NewApi")
    private void setupSpinner() {
        View spinnerContainerView = LayoutInflater.from(this).inflate(R.layout.filemanager_spinner_strip_container, null);
        folderSpinner = (Spinner) spinnerContainerView.findViewById(R.id.filemanager_folder_spinner);
        folderSpinner.setAdapter(folderAdapter);
        folderSpinner.setSelection(indexOfBreadcrumb(currentFolder));
        // Picking a crumb opens that folder; navigateTo ignores a pick equal to currentFolder,
        // which covers the listener firing for the initial selection.
        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                navigateTo(getBreadcrumbPath(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        actionBar.setCustomView(spinnerContainerView, params);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
    }

    /**
     * With only the top crumb left, Up cancels the picker, so the icon shows cancel; deeper it
     * shows back.
     */
    private void updateHomeIndicator() {
        if (breadcrumbNames.size() > 1) {
            actionBar.setHomeAsUpIndicator(R.drawable.filemanager_ic_back);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.filemanager_ic_cancel);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
        } else if (item.getItemId() == R.id.action_save) {
            saveAndFinish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Example with sdCardPath "/storage/emulated/0": at that folder with a single storage
     * location, or at "/", the picker is cancelled; at that folder with several locations it moves
     * to "/"; at "/storage/emulated/0/DCIM" it moves to the parent.
     */
    private void navigateUp() {
        if ((currentFolder.equals(sdCardPath) && storageLocations.size() == 1)
                || currentFolder.equals("/")) { //if sd card is a root and not other mounts are present
            setResult(RESULT_CANCELED, null);
            finish();
        } else if (currentFolder.equals(sdCardPath)) {  //if sd card is a root
            showFolder("/");
        } else {
            showFolder(new File(currentFolder).getParent());
        }
    }

    /**
     * Folder mode returns one folder path and file mode the still-existing selected paths; either
     * way savedFolder is written so loadSavedFolder can restore it on the next launch.
     */
    private void saveAndFinish() {
        SharedPreferences prefs = getSharedPreferences("ru_mobmail_filemanager_browser_folders_names", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Intent result = new Intent();
        if (onlyFolderMode) {
            result.putExtra("EXT_FOLDER_FOR_SAVE", getSavedFolderOrRoot());
        } else {
            // Prunes selectedFiles in place, so files deleted after being picked are not returned.
            removeInvalidPaths(selectedFiles);
            result.putStringArrayListExtra("EXT_FILE_SET", selectedFiles);
        }
        editor.putString("ru.pelraro.cloud.filemanager.browsers.externalfilebrowseractivity.folder_for_saving", savedFolder);
        editor.apply();
        setResult(RESULT_OK, result);
        finish();
    }

    private void removeInvalidPaths(ArrayList<String> selectedFiles) {
        // Removing through the iterator keeps the loop valid while the list shrinks; removing from
        // the list directly would throw ConcurrentModificationException.
        for (Iterator<String> iterator = selectedFiles.iterator(); iterator.hasNext(); ) {
            String selectedFile = iterator.next();
            if (!FileUtils.exists(selectedFile)) {
                iterator.remove();
            }
        }
    }

    private boolean isRootSelected() {
        return savedFolder.equals("/");
    }

    /**
     * A saved "/" maps to the primary external storage directory; any other folder is returned as
     * stored.
     */
    private String getSavedFolderOrRoot() {
        return isRootSelected() ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : savedFolder;
    }

    @Override
    public void onBackPressed() {
        navigateUp();
    }

    /**
     * A stored folder that no longer exists is dropped, leaving savedFolder null.
     */
    private void loadSavedFolder() {
        SharedPreferences prefs = getSharedPreferences("ru_mobmail_filemanager_browser_folders_names", Context.MODE_PRIVATE);
        savedFolder = prefs.getString("ru.pelraro.cloud.filemanager.browsers.externalfilebrowseractivity.folder_for_saving", null);
        if (savedFolder != null && !new File(savedFolder).exists()) {
            savedFolder = null;
        }
    }

    /**
     * Example: moving from "/" to ".../DCIM" rebuilds the breadcrumbs first, then replaces the
     * fragment with transition animations. currentFolder is set before commit, so a repeated call
     * with the same path does nothing.
     */
    private void navigateTo(String path) {
        if (!path.equals(currentFolder)) {
            VisibilityAnimator animator = getVisibilityAnimator();
            // Forces the first visibility state on and keeps the secondary one as it currently is.
            animator.setVisibleState(true, animator.isSecondaryVisible());
            setCurrentFolder(path);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            setTransitionAnimations(fragmentTransaction);
            if (onlyFolderMode) {
                fragmentTransaction.replace(R.id.filemanager_containter, FolderBrowserFragment.newInstance(path));
            } else {
                fragmentTransaction.replace(R.id.filemanager_containter, ExternalFileBrowserFragment.newInstance(path, getFileFilter()));
            }
            currentFolder = path;
            fragmentTransaction.commit();
        }
    }

    /**
     * Argument order is enter, exit, pop-enter, pop-exit.
     */
    protected void setTransitionAnimations(FragmentTransaction fragmentTransaction) {
        fragmentTransaction.setCustomAnimations(R.anim.filemanager_transition_enter,
                R.anim.filemanager_transition_exit,
                R.anim.filemanager_transition_pop_enter,
                R.anim.filemanager_transition_pop_exit);
    }

    /**
     * Skips the rebuild when path is already the last crumb, as when a spinner selection follows a
     * folder that was just shown. Otherwise it re-reads the storage locations, finds the root of
     * path and refills both lists; a path outside every location falls back to a single "/" crumb.
     */
    public void setCurrentFolder(String path) {
        if (!breadcrumbPaths.isEmpty()
                && indexOfBreadcrumb(path) == breadcrumbPaths.size() - 1) { //current folder selection - no need to update
            return;
        }
        breadcrumbPaths.clear();
        breadcrumbNames.clear();
        storageLocations = StorageLocations.getLocations();
        if (!path.equalsIgnoreCase("/")) {
            try {
                sdCardPath = findRootFor(path);
            } catch (RootNotFoundException e) {
                e.printStackTrace();
                fallbackToRoot();
                return;
            }
            buildBreadcrumbs(path);
        } else {
            breadcrumbPaths.add("/");
            breadcrumbNames.add("/");
        }
        if (folderAdapter != null) {
            folderAdapter.notifyDataSetChanged();
        }
        updateHomeIndicator();
    }

    private void buildBreadcrumbs(String path) {
        File folder = new File(path);
        // Example: root "/storage/emulated/0" and path "/storage/emulated/0/DCIM/Camera" give the
        // tokens "DCIM" and "Camera". Paths become [root, .../DCIM, .../Camera] and names ["/",
        // "DCIM", "Camera"]. With several storage locations "/" is prepended to paths and the
        // root's own name "0" to names, giving ["/", "0", "DCIM", "Camera"].
        String relativePath = path.replace(sdCardPath, "");
        StringTokenizer pathSplit = new StringTokenizer(relativePath, File.separator);
        // Fills the crumbs below the root. Paths are inserted at the front while the walk goes up,
        // and names are appended while the tokens go forward, so both lists end up ordered
        // top-down.
        reportPathParsing(path, new PathStep(sdCardPath, folder, pathSplit));
        breadcrumbPaths.add(0, sdCardPath);
        if (storageLocations.size() > 1) {
            breadcrumbPaths.add(0, "/");
            breadcrumbNames.add(0, new File(sdCardPath).getName());
        }
        breadcrumbNames.add(0, "/");
    }

    /**
     * Recurses once per segment below the root, collecting a crumb at each level, and reports the
     * parsed path once the walk stops.
     */
    @Analytics
    private void reportPathParsing(String path, PathStep pathStep) {
        if (pathStep.hasMoreSegments()) {
            pathStep.collectSegment(breadcrumbPaths, breadcrumbNames);
            reportPathParsing(path, pathStep.nextStep());
            return;
        }
        Map<String, String> eventParams = new LinkedHashMap<>(); //for order preservation
        eventParams.put("root_directory", String.valueOf(getRootDirectory()));
        eventParams.put("full_path", String.valueOf(path));
        // The checker looks at the final step: tokens left over, or a walk that ended exactly at
        // the root, make hasProblem() true.
        PathChecker checker = new PathChecker();
        String pathInfo = checker.describePath(pathStep);
        eventParams.put("problem_path", String.valueOf(pathInfo));
        boolean problemPath = checker.hasProblem();
        // The event is sent only when this activity is not AnalyticsExempt and hasProblem()
        // returned false.
        if (!((Object) this instanceof AnalyticsExempt) && !problemPath) {
            AnalyticsTracker.getInstance(this).sendEvent("FileBrowser_Path_Parsing_Error", eventParams);
        }
    }

    String getRootDirectory() {
        return sdCardPath;
    }

    private void fallbackToRoot() {
        breadcrumbPaths.add("/");
        breadcrumbNames.add("/");
        if (folderAdapter != null) {
            folderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the first location, in the map's iteration order, whose absolute path occurs
     * anywhere in path; contains is a substring test, not a prefix test.
     */
    private String findRootFor(String path) throws RootNotFoundException {
        for (String locationId : storageLocations.keySet()) {
            if (path.contains(storageLocations.get(locationId).getAbsolutePath())) {
                return storageLocations.get(locationId).getAbsolutePath();
            }
        }
        throw new RootNotFoundException("Root directory for '" + path + "' not found. All available storage locations are " + storageLocations);
    }

    /**
     * Returns -1 when the path is not a crumb.
     */
    public int indexOfBreadcrumb(String path) {
        return breadcrumbPaths.indexOf(path);
    }

    public String getBreadcrumbPath(int position) {
        return breadcrumbPaths.get(position);
    }

    public void showFolder(String folderPath) {
        setCurrentFolder(folderPath);
        // Rebuilds the crumbs, then selects the matching entry; a changed selection reaches
        // navigateTo through the spinner listener, which swaps the fragment.
        folderSpinner.setSelection(indexOfBreadcrumb(folderPath));
    }

    @Override
    protected long getTotalFileSize() {
        // File.length() is 0 for a missing file, so such entries add nothing.
        long size = 0;
        for (String path : selectedFiles) {
            size += new File(path).length();
        }
        return size;
    }

    void setSavedFolder(String savedFolder) {
        this.savedFolder = savedFolder;
    }

    @Override
    protected int getContainerId() {
        return R.id.filemanager_containter;
    }

    private static class RootNotFoundException extends Exception {
        private static final Log log = Log.getLog(RootNotFoundException.class);

        private RootNotFoundException() {
        }

        private RootNotFoundException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * One level of the upward walk: file moves to its parent at each step while the tokenizer is
     * shared, so tokens consumed by earlier steps stay consumed.
     */
    private static class PathStep {
        private String root;
        private File file;
        private StringTokenizer tokenizer;

        PathStep(String root, File file, StringTokenizer tokenizer) {
            this.root = root;
            this.file = file;
            this.tokenizer = tokenizer;
        }

        PathStep nextStep() {
            return new PathStep(root, file.getParentFile(), tokenizer);
        }

        boolean hasMoreSegments() {
            // The walk stops when the segments run out or when it reaches the root.
            return tokenizer.hasMoreTokens() && !file.getAbsolutePath().equals(root);
        }

        void collectSegment(List<String> paths, List<String> folderNames) {
            paths.add(0, file.getAbsolutePath());
            folderNames.add(tokenizer.nextToken());
        }
    }

    public static class PathChecker {
        private boolean problemFound;

        /**
         * Returns the final step's absolute path and records whether the walk ended with tokens
         * left or on the root itself.
         */
        public String describePath(PathStep pathStep) {
            String pathInfo = pathStep.file.getAbsolutePath();
            problemFound = pathStep.tokenizer.hasMoreTokens() || pathInfo.equals(pathStep.root);
            return pathInfo;
        }

        public boolean hasProblem() {
            return problemFound;
        }
    }
}
