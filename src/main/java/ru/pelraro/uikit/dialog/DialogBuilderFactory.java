/*
 * Wraps an AlertDialog from the support library's builder. AlertBuilder forwards each setting to
 * an inner Builder, whose create() also applies the touch-outside cancel flag.
 * AlertBuilder.create() then wraps that dialog in this class, whose show() and dismiss() pass
 * straight to it. Settings must all be made before create(), because the dialog is built from the
 * builder's state at that moment. Each create() call builds a new, separate dialog.
 */
package ru.pelraro.uikit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

/**
 * An alert dialog built the app's way: {@link AlertBuilder} collects the title, message, buttons,
 * list and cancel rules, and {@link AlertBuilder#create()} gives the dialog wrapped in this class,
 * which shows and dismisses it.
 */
public class DialogBuilderFactory {

    /**
     * Fixed at construction; show() and dismiss() act on this one dialog.
     */
    private final Dialog mDialog;

    /**
     * Package-private, so instances come from code in this package such as AlertBuilder.create()
     * and show().
     */
    DialogBuilderFactory(Dialog dialog) {
        mDialog = dialog;
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * The support library's alert builder that also applies whether a touch outside the dialog
     * cancels it.
     */
    public static class Builder extends AlertDialog.Builder {

        /**
         * Defaults to true; in this code only AlertBuilder.disableCancelOnTouchOutside() sets it
         * to false.
         */
        private boolean mCancelOnTouchOutside = true;

        public Builder(Context context) {
            super(context);
        }

        /**
         * Only stores the flag; it takes effect on the next create().
         */
        void setCanceledOnTouchOutside(boolean cancel) {
            mCancelOnTouchOutside = cancel;
        }

        @Override
        public AlertDialog create() {
            // The flag goes onto the built dialog because the support builder has no setting for
            // it.
            AlertDialog dialog = super.create();
            dialog.setCanceledOnTouchOutside(mCancelOnTouchOutside);
            return dialog;
        }

        /**
         * Builds the same kind of dialog as create(), typed as a plain Dialog.
         */
        public Dialog createDialog() {
            return create();
        }
    }

    /**
     * Fluent settings of one dialog; each setter returns this builder.
     */
    public static class AlertBuilder {

        /**
         * Every setter writes into this builder and build() exposes it, so changes made through
         * build() also reach the dialog that create() makes.
         */
        private final Builder mBuilder;

        public AlertBuilder(Context context) {
            mBuilder = new Builder(context);
        }

        public Context getContext() {
            return mBuilder.getContext();
        }

        public AlertBuilder setTitle(@StringRes int titleId) {
            mBuilder.setTitle(titleId);
            return this;
        }

        public AlertBuilder setTitle(CharSequence title) {
            mBuilder.setTitle(title);
            return this;
        }

        public AlertBuilder setMessage(@StringRes int messageId) {
            mBuilder.setMessage(messageId);
            return this;
        }

        public AlertBuilder setMessage(CharSequence message) {
            mBuilder.setMessage(message);
            return this;
        }

        public AlertBuilder setIcon(int iconId) {
            mBuilder.setIcon(iconId);
            return this;
        }

        public AlertBuilder setView(View view) {
            mBuilder.setView(view);
            return this;
        }

        public AlertBuilder setPositiveButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(textId, listener);
            return this;
        }

        public AlertBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(text, listener);
            return this;
        }

        public AlertBuilder setNegativeButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(textId, listener);
            return this;
        }

        public AlertBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(text, listener);
            return this;
        }

        public AlertBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            mBuilder.setAdapter(adapter, listener);
            return this;
        }

        public AlertBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mBuilder.setItems(items, listener);
            return this;
        }

        public AlertBuilder setCancelable(boolean cancelable) {
            mBuilder.setCancelable(cancelable);
            return this;
        }

        public AlertBuilder setNotCancelable() {
            return setCancelable(false);
        }

        /**
         * Affects only touches outside the dialog; back press still cancels it unless
         * setNotCancelable() is also called.
         */
        public AlertBuilder disableCancelOnTouchOutside() {
            mBuilder.setCanceledOnTouchOutside(false);
            return this;
        }

        public Builder build() {
            return mBuilder;
        }

        /**
         * Builds the dialog from the settings gathered so far, without showing it.
         */
        public DialogBuilderFactory create() {
            return new DialogBuilderFactory(mBuilder.create());
        }

        /**
         * Creates the dialog and shows it.
         */
        public DialogBuilderFactory show() {
            DialogBuilderFactory dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
