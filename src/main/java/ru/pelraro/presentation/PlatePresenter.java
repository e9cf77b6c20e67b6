/*
 * Contract between a plate presenter, its passive view and the model the view renders. The view
 * model offers a title, optional subtitle, image and up to three action buttons. Each button's
 * click listener receives the presenter, so a button can call back into it, for example
 * onLeftClick or onCloseClick. PermissionChecker lets the presenter ask whether a permission is
 * granted.
 */
package ru.pelraro.presentation;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.Permission;

public interface PlatePresenter {

    interface PlateView {

        /**
         * Renders the given model; hide removes the plate from the screen.
         */
        void show(PlateViewModel model);

        void hide();

    }

    interface PlateViewModel {

        enum Alignment {

            LEFT,

            CENTER,

            RIGHT

        }

        String getTitle();

        @Nullable
        String getSubtitle();

        @Nullable
        ActionButton getPrimaryAction();

        @Nullable
        ActionButton getSecondaryAction();

        @Nullable
        ActionButton getTertiaryAction();

        @Nullable
        Integer getTitleResId();

        @Nullable
        Integer getIconResId();

        @Nullable
        Alignment getAlignment();

        @Nullable
        Drawable getImage();

        @Nullable
        String getImageUrl();

        String getButtonText();

        interface ActionButton {

            String getLabel();

            ActionClickListener getClickListener();

            @Nullable
            Integer getIconResId();

            @Nullable
            Integer getTextResId();

            interface ActionClickListener {

                /**
                 * Receives the presenter that built the model, so the handler can forward the
                 * click to it.
                 */
                void onClick(PlatePresenter presenter);

            }

        }

    }

    /**
     * Re-checks whether the current plate may still be shown.
     */
    void refresh();

    void onLeftClick();

    void onRightClick();

    void onCloseClick();

    interface PermissionChecker {

        boolean isGranted(Permission permission);

    }
}
