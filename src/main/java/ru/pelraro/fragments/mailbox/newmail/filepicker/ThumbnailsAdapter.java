/*
 * Shows the picker's thumbnails in a RecyclerView, switching between a single progress item while
 * loading and one row per model afterwards. The adapter only reads the list and its models; a tap
 * goes to the presenter through toggleItemSelection, and the presenter's later call to selectItem
 * or deselectItem redraws the row from the model's selected flag. Pictures are loaded by the
 * presenter into each holder's image view and come back through the holder's LoadCallback.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.filemanager.loaders.LoadCallback;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;

/**
 * The row of recent pictures in the file picker: while they load it shows one progress item,
 * then a thumbnail per picture with its check mark; a tap selects or deselects it through the
 * presenter.
 */
class ThumbnailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Resource ids are never 0, so this view type cannot clash with the layout id used as the type
     * of thumbnail rows.
     */
    private static final int TYPE_LOADING = 0;

    private final Context context;
    private final PickerPresenter presenter;
    private final int thumbnailSize;
    /**
     * The presenter's own list (read-only here): it removes rows from it and sets the selected
     * flag of its models.
     */
    private List<ThumbnailViewModel> thumbnails = new ArrayList<>();
    private boolean loading;

    ThumbnailsAdapter(Context context, PickerPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
        // One dimension is used for both width and height, so every thumbnail is requested square.
        this.thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_min_width);
    }

    void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    void setThumbnails(List<ThumbnailViewModel> thumbnails) {
        // The list is kept by reference, so changes the presenter later makes to it show after the
        // next notify call.
        this.thumbnails = thumbnails;
        notifyDataSetChanged();
    }

    /**
     * The model already carries its selected flag; the row is drawn again with it.
     */
    void selectItem(int position) {
        notifyItemChanged(position);
    }

    void deselectItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        // While loading, the list is replaced by a single progress row, whatever the list holds.
        return loading ? 1 : thumbnails.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The thumbnail layout id doubles as the view type of thumbnail rows.
        return loading ? TYPE_LOADING : R.layout.thumbnail_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(new ProgressBar(context)) {
            };
        }
        return new ThumbnailHolder(LayoutInflater.from(context).inflate(R.layout.thumbnail_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The progress holder has nothing to bind; only thumbnail rows read the model at this
        // position.
        if (holder instanceof ThumbnailHolder) {
            ((ThumbnailHolder) holder).bind(thumbnails.get(position));
        }
    }

    private class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            LoadCallback<CropCenterAndRotateImageView> {

        private final CropCenterAndRotateImageView thumbnail;
        private final CheckableView checkBox;

        ThumbnailHolder(View itemView) {
            super(itemView);
            thumbnail = (CropCenterAndRotateImageView) itemView.findViewById(R.id.thumbnail);
            // initialize runs once per inflated view, before any bind.
            thumbnail.initialize();
            checkBox = (CheckableView) itemView.findViewById(R.id.check_box);
            itemView.setOnClickListener(this);
        }

        void bind(ThumbnailViewModel model) {
            checkBox.setChecked(model.isSelected());
            // Cleared so a recycled view does not keep showing the previous row's picture until
            // the new one arrives.
            thumbnail.setImageDrawable(null);
            presenter.loadThumbnail(model, thumbnail, thumbnailSize, thumbnailSize, this);
        }

        @Override
        public void onLoaded(CropCenterAndRotateImageView view, @Nullable Drawable drawable) {
            // The drawable may be null, and the view then stays empty.
            view.setImageDrawable(drawable);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // getAdapterPosition gives NO_POSITION while the row is being removed or after a data
            // change that is not laid out yet, so such taps are dropped.
            if (position != RecyclerView.NO_POSITION) {
                presenter.toggleItemSelection(position);
            }
        }
    }
}
