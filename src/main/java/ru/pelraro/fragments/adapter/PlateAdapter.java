/*
 * Shows at most one plate as a RecyclerView list item. The constructor creates a presenter with
 * this adapter as its view. The presenter then pushes a view model through show() or removes it
 * through hide(), and the item count follows whether a model is held. Row creation and binding go
 * to a PlateBinder that shares the same presenter, so button clicks go back to it. Refresh
 * requests reach the presenter only if the last scroll event put the first visible item at
 * position 0.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.fragments.mailbox.MailsFragment;
import ru.pelraro.mailbox.content.plates.StorageProviderImpl;
import ru.pelraro.presentation.Plate;
import ru.pelraro.presentation.PlatePresenter;
import ru.pelraro.presentation.PlatePresenter.PlateViewModel;
import ru.pelraro.presentation.PlatePresenterImpl;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "PlateAdapter")
public class PlateAdapter extends RecyclerView.Adapter implements AdapterCallbacks.ActivityResultListener, AdapterCallbacks.ScrollListener, AdapterCallbacks.RefreshListener, PlatePresenter.PlateView {
	private static final Log LOG = Log.getLog(PlateAdapter.class);

	private final Context context;
	private final PlateBinder binder;
    private PlatePresenter presenter;

    private PlateViewModel viewModel;
    /**
     * Starts true, so a refresh before any scroll event still reaches the presenter.
     */
    private boolean atTop = true;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindPlateViewHolder((PlateBinder.PlateViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createPlateViewHolder(parent, viewType);
	}

	public PlateAdapter(FragmentActivity context) {
		this.context = context;
        // This adapter is passed as the presenter's view, so the presenter's show/hide calls come
        // back into this object.
        presenter = new PlatePresenterImpl(this, ConfigurationProvider2.from(context), StorageProviderImpl.from(context),
                new PlateActionListener(context), new MailsFragment.ActivityProvider(context), context);
		// The binder is built after the presenter, so it holds that same instance for click
		// handling.
		binder = new PlateBinder(presenter);
	}

    @Override
    public void show(PlateViewModel plate) {
        viewModel = plate;
        // A full refresh is needed because the count can go from 0 to 1, or the single item's
        // content can be replaced.
        notifyDataSetChanged();
    }

    @Override
    public void hide() {
        clearPlate();
    }

    @Override
	public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
		//do nothing
	}

    public PlateBinder.PlateViewHolder createPlateViewHolder(ViewGroup parent, int viewType) {
		return binder.createViewHolder(parent);
    }

    public void bindPlateViewHolder(PlateBinder.PlateViewHolder holder, int position) {
        // The position is ignored since there is only one item. If binding happens with no model,
        // an integrity report is sent and the holder is left as it was.
        if (viewModel == null) {
			ru.pelraro.util.DbIntegrityReporter.create(context, "plates_binding").report("Binding null plate", ru.pelraro.util.ErrorInfo.from(context));
        } else {
            binder.bind(context, holder, viewModel);
        }
    }

    @Override
    public int getItemCount() {
        // One row while a model is held, none otherwise.
        return viewModel != null ? 1 : 0;
    }

    private void clearPlate() {
        // The guard skips a needless refresh when nothing is shown.
        if (viewModel != null) {
            viewModel = null;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // the plate is only refreshed while the list is scrolled to the top
        if (atTop) {
			presenter.refresh();
        }
    }

    @Override
    public void onScroll(int firstVisibleItem, int totalItemCount) {
        // Any first visible index other than 0 blocks refresh until the list is back at the top.
        atTop = firstVisibleItem == 0;
    }

    @Override
    public void onDestroy() {
        //do nothing
    }

	/**
	 * Runs each plate action against the hosting activity that the presenter receives at
	 * construction.
	 */
	private static class PlateActionListener implements Plate.PlateActionListener {
		private FragmentActivity activity;

		public PlateActionListener(FragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAction(Plate plate, PlateAction action) {
			action.execute(activity, plate);
		}
	}
}
