package ru.pelraro.filemanager;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.uikit.animation.HeaderVisibilityAnimator;
import ru.pelraro.uikit.animation.VisibilityAnimator;
import ru.pelraro.uikit.animation.VisibilityController;
import ru.pelraro.uikit.animation.visibility.VisibilityCondition;
import ru.pelraro.uikit.hiding.controller.Controller;
import ru.pelraro.uikit.hiding.controller.ControllerListener;

/**
 * The common part of the file browser and the gallery: the selection the user builds (paths for
 * the file browser, picked media for the gallery), which the subclass returns as the result, and
 * the toolbar that slides away while the list scrolls down and comes back when it scrolls up.
 * A folder its fragments open or tap comes back to the subclass through onItemSelected.
 *
 * @param <T> what one selected item is
 */
public abstract class BaseBrowser<T> extends AppCompatActivity implements BrowserHost<T>, FolderNavigator, ItemClickListener {

    protected final ArrayList<T> selectedFiles = new ArrayList<>();
    @Nullable
    private View.OnClickListener selectAllListener;
    private boolean selectAllVisible;
    private View header;
    private VisibilityAnimator visibilityAnimator;
    private final HeaderController headerController = new HeaderController();
    private final List<ValueAnimator.AnimatorUpdateListener> animatorListeners = new ArrayList<>();
    private boolean insideFolder;

    /**
     * A folder (file browser) or media folder (gallery) was picked from the navigation.
     */
    public abstract void onItemSelected(Object item);

    protected abstract int getContainerId();

    /**
     * The bytes the selection takes, checked against the attachment size limit.
     */
    protected abstract long getTotalFileSize();

    /**
     * Sets up the toolbar hiding; the subclass calls it once its content view is set.
     */
    protected void initViews() {
        header = findViewById(R.id.filemanager_appbar_toolbar);
        visibilityAnimator = HeaderVisibilityAnimator.create(findViewById(getContainerId()), header,
                getResources().getInteger(android.R.integer.config_shortAnimTime));
        // the grid's spacing follows the sliding toolbar, so its listeners get every frame of it
        visibilityAnimator.addPrimaryAnimator(new VisibilityAnimator.AnimatorFactory() {
            @Override
            public Animator createShowAnimator(int duration) {
                return createSpacingAnimator(duration);
            }

            @Override
            public Animator createHideAnimator(int duration) {
                return createSpacingAnimator(duration);
            }
        });
    }

    private Animator createSpacingAnimator(int duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        for (ValueAnimator.AnimatorUpdateListener listener : animatorListeners) {
            animator.addUpdateListener(listener);
        }
        return animator;
    }

    public VisibilityAnimator getVisibilityAnimator() {
        return visibilityAnimator;
    }

    /**
     * Told by the lists' scroll listeners whether the toolbar should show; the lists' conditions
     * keep it shown while they fit on the screen.
     */
    public VisibilityController getVisibilityController() {
        return headerController;
    }

    public Controller getController() {
        return headerController;
    }

    public HeaderAnimator getHeaderAnimator() {
        return new HeaderAnimator();
    }

    public void addAnimatorListener(ValueAnimator.AnimatorUpdateListener listener) {
        animatorListeners.add(listener);
    }

    public void removeAnimatorListener(ValueAnimator.AnimatorUpdateListener listener) {
        animatorListeners.remove(listener);
    }

    /**
     * The space the toolbar takes above the grid now, less the part slid off the top.
     */
    public int getTopSpacing() {
        return header == null ? 0 : Math.max(0, header.getHeight() + Math.round(header.getTranslationY()));
    }

    /**
     * The browsers have no bar below their lists.
     */
    public int getBottomSpacing() {
        return 0;
    }

    public int getListTopOffset() {
        return header == null ? 0 : header.getHeight();
    }

    public int getListBottomOffset() {
        return getBottomSpacing();
    }

    /**
     * The launcher asks for at most "EXT_SELECTION_COUNT" items; without it any number may be
     * picked.
     */
    public boolean isMultipleSelection() {
        return getIntent().getIntExtra("EXT_SELECTION_COUNT", Integer.MAX_VALUE) > 1;
    }

    /**
     * "Select all" is offered only where more than one item may be picked.
     */
    public boolean isSelectionAllowed() {
        return isMultipleSelection();
    }

    public void setInsideFolder(boolean insideFolder) {
        this.insideFolder = insideFolder;
    }

    public boolean isInsideFolder() {
        return insideFolder;
    }

    /**
     * A fragment shows its folder: the toolbar with the folder's name comes back.
     */
    public void onFolderOpened(T folder) {
        getHeaderAnimator().show();
    }

    @Override
    public void openFolder(Object folder) {
        onItemSelected(folder);
    }

    @Override
    public void onItemClick(Object item) {
        onItemSelected(item);
    }

    /**
     * The shown fragment's click listener is its "select all" action.
     */
    @Override
    public void registerClickListener(View.OnClickListener listener) {
        setSelectAllListener(listener);
    }

    @Override
    public void onFragmentReady() {
        setSelectAllVisible(isSelectionAllowed());
    }

    @Override
    public boolean isSelected(T item) {
        return selectedFiles.contains(item);
    }

    @Override
    public void setSelected(T item, boolean selected) {
        if (!selected) {
            selectedFiles.remove(item);
        } else if (!selectedFiles.contains(item)) {
            selectedFiles.add(item);
        }
    }

    @Override
    public Collection<T> getSelected() {
        return selectedFiles;
    }

    @Override
    public void notifySelectionChanged() {
        onSelectionChanged();
    }

    @Override
    public void onSelectionChanged() {
        // The save action shows only while something is selected.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void setSelectAllListener(View.OnClickListener listener) {
        selectAllListener = listener;
    }

    @Override
    public void setSelectAllVisible(boolean visible) {
        selectAllVisible = visible;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_browser, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.toolbar_action_select_all).setVisible(selectAllVisible && selectAllListener != null);
        menu.findItem(R.id.action_save).setVisible(!selectedFiles.isEmpty());
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * "Select all" goes to the listener the shown fragment set; the save action is the
     * subclass's (it returns the selection).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.toolbar_action_select_all && selectAllListener != null) {
            selectAllListener.onClick(findViewById(getContainerId()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the toolbar again, keeping the rest as it is.
     */
    public class HeaderAnimator {

        public void show() {
            if (visibilityAnimator != null) {
                visibilityAnimator.setVisibleState(true, visibilityAnimator.isSecondaryVisible());
            }
        }
    }

    private class HeaderController extends VisibilityAnimator.AbstractVisibilityHost implements VisibilityController {

        @Override
        public void setState(boolean visibilityEnabled) {
            if (visibilityAnimator != null) {
                visibilityAnimator.setVisibleState(visibilityEnabled, visibilityAnimator.isSecondaryVisible());
            }
        }
    }

    /**
     * Lets the bars hide on scroll only while the list has more items than it shows at once; a
     * list that fits on the screen keeps them shown.
     */
    public static class ScrollHelper implements ControllerListener, VisibilityCondition {

        private final LinearLayoutManager layoutManager;
        private final RecyclerView.Adapter<?> adapter;

        public ScrollHelper(LinearLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
        }

        @Override
        public boolean isSatisfied() {
            int count = adapter.getItemCount();
            return count > 0 && (layoutManager.findFirstCompletelyVisibleItemPosition() > 0
                    || layoutManager.findLastCompletelyVisibleItemPosition() < count - 1);
        }
    }

    /**
     * The scroll condition of the gallery's grid.
     */
    public static class GridScrollCondition extends ScrollHelper {

        public GridScrollCondition(LinearLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            super(layoutManager, adapter);
        }
    }

    /**
     * The scroll condition of the file browser's list.
     */
    public static class ListScrollCondition extends ScrollHelper {

        public ListScrollCondition(LinearLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            super(layoutManager, adapter);
        }
    }
}
