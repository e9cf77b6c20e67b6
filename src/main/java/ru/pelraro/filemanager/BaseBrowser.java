package ru.pelraro.filemanager;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nullable;

import ru.pelraro.uikit.animation.visibility.VisibilityCondition;
import ru.pelraro.uikit.hiding.controller.ControllerListener;

/**
 * The common part of the file browser and the gallery: the selection the user builds (paths for
 * the file browser, picked media for the gallery), which the subclass returns as the result.
 *
 * @param <T> what one selected item is
 */
public abstract class BaseBrowser<T> extends AppCompatActivity implements BrowserHost<T> {

    protected final ArrayList<T> selectedFiles = new ArrayList<>();
    @Nullable
    private View.OnClickListener selectAllListener;
    private boolean selectAllVisible;

    /**
     * A folder (file browser) or media folder (gallery) was picked from the navigation.
     */
    public abstract void onItemSelected(Object item);

    protected abstract int getContainerId();

    /**
     * The bytes the selection takes, checked against the attachment size limit.
     */
    protected abstract long getTotalFileSize();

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
