/*
 * Turns a Plate into a PlateViewModel for PlatePresenter. A caller picks one PlateFactory subclass
 * and calls createPlate, which fills a PlateModel through its builder. DefaultPlate builds the
 * text, image, and confirm, postpone and close buttons from the Plate's own getters. It exposes
 * each part as an overridable hook, and NoConfirmPlate, AppNamePlate and GoogleAccountsPlate each
 * replace one or two of them. CustomPlate2 instead reads everything from the plate's
 * CustomPlateInfo, and NullPlate yields no model. Every button carries a stateless click listener
 * that receives the presenter only when clicked and forwards to one of three presenter click
 * methods.
 */
package ru.pelraro.presentation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;

import com.my.mail.R;

import java.util.Set;

import ru.pelraro.fragments.adapter.PlateShownChecker;
import ru.pelraro.mailbox.content.CustomPlateInfo;
import ru.pelraro.presentation.PlatePresenter.PlateViewModel;
import ru.pelraro.presentation.PlatePresenter.PlateViewModel.Alignment;
import ru.pelraro.presentation.PlatePresenter.PlateViewModel.ActionButton;

public abstract class PlateFactory {

    /**
     * Implementations may return null, as NullPlate does, so callers must handle a missing model.
     * None of the implementations here read the presenter argument; buttons get the presenter only
     * at click time through their listener.
     */
    public abstract PlateViewModel createPlate(Plate plate,
                                               PlatePresenter presenter, Context context);

    /**
     * Used where a plate should produce no view model: createPlate always returns null.
     */
    public static class NullPlate extends PlateFactory {

        @Override
        public PlateViewModel createPlate(Plate plate, PlatePresenter presenter,
                                          Context context) {
            return null;
        }
    }

    /**
     * Builds the model only from server-supplied CustomPlateInfo and uses no Context resources.
     * The model's type and drawable are never set and stay null.
     */
    public static class CustomPlate2 extends PlateFactory {

        @Override
        public PlateViewModel createPlate(Plate plate, PlatePresenter presenter, Context context) {
            PlateModel.PlateBuilder builder = PlateModel.builder();
            // The plate must carry a CustomPlateInfo with non-null text, because both are
            // dereferenced without checks.
            CustomPlateInfo customPlateInfo = plate.getCustomPlateInfo();
            builder.setText(customPlateInfo.getText().getText());
            builder.setFormattedText(customPlateInfo.getText().getFormattedText());
            String textColor = customPlateInfo.getText().getTextColor();
            // The text colour is optional: a null or empty value leaves textColor null. A
            // non-empty value must be a form Color.parseColor accepts, such as #RRGGBB, or it
            // throws IllegalArgumentException and no model is built.
            if (!TextUtils.isEmpty(textColor)) {
                builder.setTextColor(Color.parseColor(textColor));
            }
            // Agree and disagree buttons come from createButton, which returns null when the info
            // lacks that button, so either slot may be empty. Alignment is null for any gravity
            // other than the three mapped ones.
            builder.setImageUrl(customPlateInfo.getImageUrl())
                    .setAlignment(toAlignment(customPlateInfo.getText().getAlignment()))
                    .setSize(customPlateInfo.getText().getSize())
                    .setConfirmButton(createButton(customPlateInfo.getAgreeButton(), new ConfirmAction()))
                    .setPostponeButton(createButton(customPlateInfo.getDisagreeButton(), new PostponeAction()));
            // The close button has only the dismiss action, with no title or colours. It is added
            // only when the info asks for it; otherwise the tertiary action stays null.
            if (customPlateInfo.isVisibleCloseButton()) {
                builder.setCloseButton(createSimpleButton(new DismissAction()));
            }
            return builder.build();
        }

        @Nullable
        private Alignment toAlignment(int align) {
            switch (align) {
                case Gravity.LEFT:
                    return Alignment.LEFT;
                case Gravity.CENTER_HORIZONTAL:
                    return Alignment.CENTER;
                case Gravity.RIGHT:
                    return Alignment.RIGHT;
            }
            return null;
        }

        private PlateModel.ButtonModel createSimpleButton(PlateViewModel.ActionButton.ActionClickListener action) {
            PlateModel.ButtonModel.ButtonBuilder builder = PlateModel.ButtonModel.builder();
            builder.setAction(action);
            return builder.build();
        }

        /**
         * Returns null when the info has no such button. Otherwise it copies the title and any
         * non-empty colours, which must again parse with Color.parseColor.
         */
        private PlateModel.ButtonModel createButton(@Nullable CustomPlateInfo.Button button,
                                         PlateViewModel.ActionButton.ActionClickListener action) {
            PlateModel.ButtonModel buttonModel = null;
            if (button != null) {
                PlateModel.ButtonModel.ButtonBuilder builder = PlateModel.ButtonModel.builder();
                builder.setTitle(button.getTitle());
                if (!TextUtils.isEmpty(button.getTextColor())) {
                    builder.setTextColor(Color.parseColor(button.getTextColor()));
                }
                if (!TextUtils.isEmpty(button.getFillColor())) {
                    builder.setFillColor(Color.parseColor(button.getFillColor()));
                }
                builder.setAction(action);
                buttonModel = builder.build();
            }
            return buttonModel;
        }
    }

    /**
     * Template for plates described by the Plate itself. createPlate calls the protected hooks
     * below, so a subclass changes one part by overriding a single hook and reuses the rest.
     */
    public static class DefaultPlate extends PlateFactory {

        @Override
        public PlateViewModel createPlate(Plate plate, PlatePresenter presenter,
                                          Context context) {
            PlateModel.PlateBuilder builder = PlateModel.builder();
            // Every slot is filled, including a close button that is always present.
            // getPlateImgResId must return a valid drawable id, or Resources throws
            // NotFoundException.
            builder.setType(plate.getType().name())
                    .setText(getPlateText(plate, context))
                    .setImage(context.getResources().getDrawable(plate.getPlateImgResId()))
                    .setImageUrl(plate.getImageUrl())
                    .setConfirmButton(createConfirmButton(plate, context))
                    .setPostponeButton(createPostponeButton(plate, context))
                    .setCloseButton(createCloseButton());
            return builder.build();
        }

        @Nullable
        protected PlateModel.ButtonModel createConfirmButton(Plate plate, Context context) {
            return createButton(plate.getConfirmBtnText(context), new ConfirmAction(), null);
        }

        @Nullable
        protected PlateModel.ButtonModel createPostponeButton(Plate plate, Context context) {
            // Differs from the confirm button only in its fill colour: it passes 0
            // (Color.TRANSPARENT) instead of null, so this button reports a fill value of 0 rather
            // than none.
            return createButton(plate.getPostponeBtnText(context), new PostponeAction(), 0);
        }

        @Nullable
        protected PlateModel.ButtonModel createCloseButton() {
            // A null title means no title is set, so the label stays null and the button carries
            // only the dismiss action.
            return createButton(null, new DismissAction(), null);
        }

        /**
         * Never returns null, despite the nullable hooks that call it. The fill colour is stored
         * as passed, null included, while a null or empty title is skipped and leaves the label
         * null.
         */
        protected PlateModel.ButtonModel createButton(@Nullable String title, ActionButton.ActionClickListener action, Integer fillColor) {
            PlateModel.ButtonModel.ButtonBuilder builder = PlateModel.ButtonModel.builder();
            builder.setAction(action);
            builder.setFillColor(fillColor);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            return builder.build();
        }

        protected String getPlateText(Plate plate, Context context) {
            return plate.getPlateText(context);
        }
    }

    /**
     * Same as DefaultPlate except that the postpone (secondary) slot is emptied; the confirm and
     * close buttons remain.
     */
    public static class NoConfirmPlate extends DefaultPlate {

        @Nullable
        @Override
        protected PlateModel.ButtonModel createPostponeButton(Plate plate, Context context) {
            return null;
        }
    }

    /**
     * Formats the plate text and the confirm label from raw string resource ids, instead of the
     * Plate's context-aware text getters.
     */
    public static class AppNamePlate extends DefaultPlate {

        @Override
        protected String getPlateText(Plate plate, Context context) {
            // The plate text resource must take the app label as its first format argument. For
            // example, a pattern "Welcome to %1$s" gets the app_label_mail string inserted.
            String appName = context.getString(R.string.app_label_mail);
            return context.getString(plate.getPlateTextId(), appName);
        }

        @Nullable
        @Override
        protected PlateModel.ButtonModel createConfirmButton(Plate plate, Context context) {
            // The label comes straight from getConfirmBtnTextId, so that id must be a valid string
            // resource or getString throws.
            return createButton(context.getString(plate.getConfirmBtnTextId()), new ConfirmAction(), null);
        }
    }

    public static class GoogleAccountsPlate extends DefaultPlate {

        @Override
        protected String getPlateText(Plate plate, Context context) {
            // The text depends on the count of accounts returned. Exactly one gives the
            // single-account string with that account inserted; zero or several give the generic
            // multiple-account string with no name.
            Set<String> googleAccounts = PlateShownChecker.getFreeGoogleAccounts(context);
            return googleAccounts.size() == 1 ?
                    context.getString(R.string.add_google_plate_text_single, googleAccounts.iterator().next()) :
                    context.getString(R.string.add_google_plate_text_multiple);
        }
    }

    /**
     * Mutable view model filled field by field through PlateBuilder. It is private, so other code
     * sees it only through PlateViewModel and the getters that interface declares.
     */
    private static class PlateModel implements PlateViewModel {

        private String text;
        @Nullable
        private String formattedText;
        @Nullable
        private ButtonModel confirmButton;
        @Nullable
        private ButtonModel postponeButton;
        @Nullable
        private ButtonModel closeButton;
        @Nullable
        private Drawable image;
        @Nullable
        private String imageUrl;
        @NonNull
        private String type;
        @Nullable
        private Integer textColor;
        @Nullable
        private Alignment alignment;
        @Nullable
        private Integer size;

        /**
         * The builder is an inner instance bound to a fresh PlateModel and writes straight into
         * it. build returns that same object, so a setter called after build still changes the
         * returned model.
         */
        public static PlateBuilder builder() {
            PlateModel outer = new PlateModel();
            return outer.new PlateBuilder();
        }

        @Nullable
        @Override
        public ActionButton getPrimaryAction() {
            return getConfirmButton();
        }

        @Nullable
        @Override
        public ActionButton getSecondaryAction() {
            return getPostponeButton();
        }

        @Nullable
        @Override
        public ActionButton getTertiaryAction() {
            return getCloseButton();
        }

        /**
         * Returns whatever setType stored; DefaultPlate stores the plate type's enum name, and
         * CustomPlate2 models leave it null.
         */
        @Override
        public String getButtonText() {
            return type;
        }

        @Override
        public String getTitle() {
            return text;
        }

        @Nullable
        @Override
        public String getSubtitle() {
            return formattedText;
        }

        @Nullable
        @Override
        public String getImageUrl() {
            return imageUrl;
        }

        @Nullable
        public ButtonModel getConfirmButton() {
            return confirmButton;
        }

        @Nullable
        public ButtonModel getPostponeButton() {
            return postponeButton;
        }

        @Nullable
        public ButtonModel getCloseButton() {
            return closeButton;
        }

        /**
         * Returns the colour integer stored by setTextColor, or null when none was set
         * (DefaultPlate never sets one).
         */
        @Nullable
        @Override
        public Integer getTitleResId() {
            return textColor;
        }

        /**
         * Returns the value stored by setSize, null when unset; only CustomPlate2 sets it.
         */
        @Nullable
        @Override
        public Integer getIconResId() {
            return size;
        }

        @Nullable
        @Override
        public Alignment getAlignment() {
            return alignment;
        }

        @Nullable
        @Override
        public Drawable getImage() {
            return image;
        }

        class PlateBuilder {

            public PlateBuilder setFormattedText(String text) {
                PlateModel.this.formattedText = text;
                return this;
            }

            public PlateBuilder setAlignment(Alignment alignment) {
                PlateModel.this.alignment = alignment;
                return this;
            }

            public PlateBuilder setImage(Drawable image) {
                PlateModel.this.image = image;
                return this;
            }

            public PlateBuilder setImageUrl(String imageUrl) {
                PlateModel.this.imageUrl = imageUrl;
                return this;
            }

            public PlateBuilder setSize(Integer size) {
                PlateModel.this.size = size;
                return this;
            }

            public PlateBuilder setType(String type) {
                PlateModel.this.type = type;
                return this;
            }

            public PlateBuilder setTextColor(Integer textColor) {
                PlateModel.this.textColor = textColor;
                return this;
            }

            public PlateBuilder setText(String text) {
                PlateModel.this.text = text;
                return this;
            }

            public PlateBuilder setPostponeButton(ButtonModel postponeButton) {
                PlateModel.this.postponeButton = postponeButton;
                return this;
            }

            public PlateBuilder setCloseButton(ButtonModel closeButton) {
                PlateModel.this.closeButton = closeButton;
                return this;
            }

            public PlateBuilder setConfirmButton(ButtonModel confirmButton) {
                PlateModel.this.confirmButton = confirmButton;
                return this;
            }

            PlateModel build() {
                return PlateModel.this;
            }
        }

        /**
         * Button slot of PlateModel, built the same way: ButtonBuilder writes into its enclosing
         * ButtonModel and build returns that same instance.
         */
        static class ButtonModel implements ActionButton {

            private String title;
            private ActionClickListener action;
            @Nullable
            private Integer textColor;
            @Nullable
            private Integer fillColor;

            public static ButtonBuilder builder() {
                ButtonModel outer = new ButtonModel();
                return outer.new ButtonBuilder();
            }

            @Override
            public String getLabel() {
                return title;
            }

            @Override
            public ActionClickListener getClickListener() {
                return action;
            }

            /**
             * Returns the text colour stored by setTextColor, null unless a CustomPlate2 button
             * supplied one.
             */
            @Nullable
            @Override
            public Integer getTextResId() {
                return textColor;
            }

            @Nullable
            @Override
            public Integer getIconResId() {
                // Returns the fill colour stored by setFillColor, which may be null, 0 or a parsed
                // colour, depending on the factory.
                return fillColor;
            }

            class ButtonBuilder {

                public ButtonBuilder setTitle(String title) {
                    ButtonModel.this.title = title;
                    return this;
                }

                public ButtonBuilder setAction(ActionClickListener action) {
                    ButtonModel.this.action = action;
                    return this;
                }

                public ButtonBuilder setTextColor(Integer textColor) {
                    ButtonModel.this.textColor = textColor;
                    return this;
                }

                public ButtonBuilder setFillColor(Integer fillColor) {
                    ButtonModel.this.fillColor = fillColor;
                    return this;
                }

                public ButtonModel build() {
                    return ButtonModel.this;
                }
            }

        }
    }

    /**
     * Primary (confirm or agree) buttons forward to the presenter's right-click handler.
     * PostponeAction maps the secondary button to onLeftClick, and DismissAction maps the close
     * button to onCloseClick.
     */
    private static class ConfirmAction implements ActionButton.ActionClickListener {

        @Override
        public void onClick(PlatePresenter presenter) {
            presenter.onRightClick();
        }
    }

    private static class PostponeAction implements ActionButton.ActionClickListener {

        @Override
        public void onClick(PlatePresenter presenter) {
            presenter.onLeftClick();
        }
    }

    private static class DismissAction implements ActionButton.ActionClickListener {
        @Override
        public void onClick(PlatePresenter presenter) {
            presenter.onCloseClick();
        }
    }

}
