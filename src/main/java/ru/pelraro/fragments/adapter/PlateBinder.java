/*
 * Inflates the plate row and fills it from a plate view model in one bind pass: tag, the three
 * action views, text, then image. A view whose action is null is hidden and its listener cleared;
 * a bound view is made visible again, so recycled holders do not keep stale state. Clicks pass the
 * shared presenter to the action's click listener. The image comes from a URL through the active
 * account's image loader, or else from a drawable held by the model. The text is the subtitle
 * rendered as HTML, or the title when the subtitle is empty.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.presentation.PlatePresenter;
import ru.pelraro.presentation.PlatePresenter.PlateViewModel;
import ru.pelraro.presentation.PlatePresenter.PlateViewModel.Alignment;
import ru.pelraro.presentation.PlatePresenter.PlateViewModel.ActionButton;

public class PlateBinder {

    private final PlatePresenter presenter;

    public PlateBinder(PlatePresenter presenter) {
        this.presenter = presenter;
    }

    final PlateViewHolder createViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.plate, parent, false);
        return new PlateViewHolder(v);
    }

    final void bind(Context context, PlateViewHolder holder, PlateViewModel plate) {
        // The value stored as the tag is the model's button text.
        setPlateType(plate.getButtonText(), holder.enableButton);
        // The primary action drives the enable button and the secondary action drives the cancel
        // button. Both are labelled and styled.
        bindButton(context, plate.getPrimaryAction(), holder.enableButton);
        bindButton(context, plate.getSecondaryAction(), holder.cancelButton);
        // The tertiary action only gets a click handler, because the close control is a plain View
        // with no text to style.
        bindOptionalClick(plate.getTertiaryAction(), holder.closeButton);
        bindText(holder.text, plate);
        bindImage(holder.image, plate);
    }

    /**
     * Stores the plate type on the enable button under
     * {@link com.my.mail.R.id#plate_type_tag_key}.
     *
     * @param buttonText value to store as the tag
     * @param enableButton button that receives the tag
     */
    private void setPlateType(String buttonText, Button enableButton) {
        enableButton.setTag(R.id.plate_type_tag_key, buttonText);
    }

    private void bindImage(final ImageView imageview, PlateViewModel plate) {
        // A non-empty URL takes precedence over the model's drawable. With neither, the ImageView
        // is left unchanged.
        if (!TextUtils.isEmpty(plate.getImageUrl())) {
            loadImage(imageview, plate.getImageUrl());
        } else if (plate.getImage() != null) {
        	imageview.setImageDrawable(plate.getImage());
        }
    }

    private void loadImage(final ImageView target, String imageUrl) {
        // The application context is used both for the login lookup and for the image loader.
        Context appContext = target.getContext().getApplicationContext();
        String currentAccount = CommonDataManager.from(appContext).getActiveLogin();
        // With no active login, no load is started.
        if (currentAccount != null) {
		ru.pelraro.ImageLoader.from(appContext).forAccount(currentAccount)
                    .load(imageUrl,
                            new ru.pelraro.util.bitmapfun.upgrade.ImageTarget(target),
                            target.getWidth(),
                            target.getHeight(),
                            appContext);
        }
    }

    private void bindButton(Context context, @Nullable final ActionButton action, Button button) {
        if (action != null) {
            bindClick(action, button);
            styleButton(context, button, action);
        } else {
            hideView(button);
        }
    }

    private void bindOptionalClick(@Nullable ActionButton action, View view) {
        if (action != null) {
            bindClick(action, view);
        } else {
            hideView(view);
        }
    }

    private void bindClick(final ActionButton action, View view) {
        // Visibility is restored here because hideView may have set the view GONE on an earlier
        // bind of a recycled holder.
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.getClickListener().onClick(presenter);
            }
        });
    }

    private void hideView(View view) {
        // Clearing the listener means a hidden view keeps no reference to an old action.
        view.setOnClickListener(null);
        view.setVisibility(View.GONE);
    }

    private void styleButton(Context context, Button button, ActionButton action) {
        button.setText(action.getLabel());
        // When the value is null, the button keeps its previous text color.
        if (action.getTextResId() != null) {
            button.setTextColor(action.getTextResId());
        }
        Drawable bg = context.getResources().getDrawable(R.drawable.custom_plate_button_bg);

        // Drawables loaded from one resource share their state; mutate() lets this button's color
        // change without recoloring other buttons that use the same background.
        bg.mutate();
        // For a ShapeDrawable, the paint color falls back to btn_primary_normal when there is no
        // value. A GradientDrawable keeps its resource color in that case.
        if (bg instanceof ShapeDrawable) {
            ShapeDrawable shape = (ShapeDrawable) bg;

            if (action.getIconResId() != null) {
                shape.getPaint().setColor(action.getIconResId());
            } else {
                shape.getPaint().setColor(context.getResources().getColor(R.color.btn_primary_normal));
            }
        } else if (bg instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) bg;

            if (action.getIconResId() != null) {
                shape.setColor(action.getIconResId());
            }
        }
        button.setBackground(bg);
    }

    private void bindText(TextView text, PlateViewModel plate) {
        String htmlString = plate.getSubtitle();

        if (!TextUtils.isEmpty(htmlString)) {
            // On API 24 and above, compact mode is used, with line-break separators for paragraphs
            // and list items. Older platforms use the single-argument parse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text.setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT
                        | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
                        | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
            } else {
                text.setText(Html.fromHtml(htmlString));
            }
        } else {
            text.setText(plate.getTitle());
        }

        // Text color and size change only when the model gives a value, so otherwise a recycled
        // holder keeps whatever was set earlier.
        if (plate.getTitleResId() != null) {
            text.setTextColor(plate.getTitleResId());
        }

        if (plate.getIconResId() != null) {
            text.setTextSize(plate.getIconResId());
        }
        Alignment alignment = plate.getAlignment();
        // A null alignment centers on both axes. An explicit CENTER alignment centers only
        // horizontally.
        text.setGravity(alignment != null ? toGravity(alignment) : Gravity.CENTER);
    }

    private int toGravity(Alignment alignment) {
        switch (alignment) {
            case LEFT:
                return Gravity.LEFT;
            case RIGHT:
                return Gravity.RIGHT;
            case CENTER:
                return Gravity.CENTER_HORIZONTAL;
            default:
                // A new Alignment constant without a case here fails binding with this exception.
                throw new IllegalArgumentException("Unknown alignment " + alignment);
        }
    }

    /**
     * The view fields are package-private, so PlateBinder reads them directly. The banner
     * callbacks record the last reported banner height and tap delta.
     */
    public static class PlateViewHolder extends RecyclerView.ViewHolder implements BannerEventListener {
        final View closeButton;
        final Button enableButton;
        final TextView text;
        final ImageView image;
        final Button cancelButton;

        private int topOffset;
        private int bottomOffset;

        PlateViewHolder(View v) {
            super(v);
            // The close control is looked up as a plain View, not as a Button.
            closeButton = v.findViewById(R.id.close_button);
            enableButton = (Button) v.findViewById(R.id.enable_button);
            text = (TextView) v.findViewById(R.id.plate_text);
            image = (ImageView) v.findViewById(R.id.plate_image);
            cancelButton = (Button) v.findViewById(R.id.cancel_btn);
        }

        @Override
        public void onBannerShown(int bannerHeight) {
            topOffset = bannerHeight;
        }

        @Override
        public void onBannerClosed(int tapDelta) {
            bottomOffset = tapDelta;
        }
    }

}
