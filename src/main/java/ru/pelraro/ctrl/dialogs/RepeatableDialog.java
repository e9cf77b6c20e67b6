/*
 * Shows a non-cancelable confirmation alert whose title, message, editor factory and preference
 * key all come from the arguments; Builder fills that bundle. OK calls performAction, which sends
 * RESULT_OK with the stored editor factory to the target, runs the onAfterConfirm hook and then
 * saves the inverse of the "show again" checkbox under the key stored as "pref_key". The negative
 * button reports cancellation through cancel and dismisses. Overriding shouldShowCheckBox to
 * return false hides the checkbox and also turns off the preference write.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.my.mail.R;

import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;

public abstract class RepeatableDialog extends BaseDataManagerDialog {
    /**
     * Assigned in onCreateDialog even when the layout is not attached, so isShowAgainChecked works
     * in both cases once the dialog exists.
     */
    private CheckBox showAgainCheckBox;

    protected static Builder builder() {
        return new Builder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Defaults to true. When false, the checkbox layout is not added and saveShowAgainPreference
     * writes nothing.
     */
    public boolean shouldShowCheckBox() {
        return true;
    }

    protected String getMessage() {
        return getString(getArguments().getInt("message"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        DialogBuilderFactory.AlertBuilder alertBuilder = new DialogBuilderFactory.AlertBuilder(getActivity());
        // Inflated with the builder's context and no parent, because the alert builder takes it
        // through setView.
        View customLayout = LayoutInflater.from(alertBuilder.getContext()).inflate(R.layout.repeat_dialog_layout, null);
        showAgainCheckBox = (CheckBox) customLayout.findViewById(R.id.show_dialog_again);
        if(shouldShowCheckBox()) {
            alertBuilder.setView(customLayout);
        }
        // Not cancelable and not closed by an outside tap, so the dialog is left through its
        // buttons rather than by back or a tap outside.
        return  alertBuilder
                .setTitle(getTitleResId())
                .setMessage(getMessage())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // performAction runs before dismissal, so the result, the hook and the
                        // preference write all happen while the fragment is still shown.
                        performAction();
                        dismissAllowingStateLoss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel();
                    }
                })
                .setNotCancelable()
                .disableCancelOnTouchOutside()
                .create().getDialog();
    }

    protected int getTitleResId(){
        return getArguments().getInt("title");
    }

    /**
     * Valid only after onCreateDialog has assigned the checkbox; before that the field is null.
     */
    public boolean isShowAgainChecked() {
        return showAgainCheckBox.isChecked();
    }

    public static class Builder {
        /**
         * Every setter writes into this single bundle, and build returns the same bundle rather
         * than a copy.
         */
        private final Bundle args = new Bundle();

        protected Builder() {
        }

        public Builder setFolderId(long id) {
            args.putLong("folder_id", id);
            return this;
        }

        public Builder setTitle(@StringRes  int titleResId) {
            args.putInt("title", titleResId);
            return this;
        }

        public Builder setMessage(@StringRes int messageResId) {
            args.putInt("message", messageResId);
            return this;
        }

        public Builder setEditorFactory(@NonNull EditorFactory factory) {
            args.putSerializable("editor_factory", factory);
            return this;
        }

        public Bundle build() {
            return args;
        }
    }

    protected EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }

    protected EntityAction.Entity getEntity() {
        return getEditorFactory().getEntity();
    }

    /**
     * Sends back the editor factory exactly as stored in the arguments. The order is: result, then
     * hook, then preference.
     */
    protected void performAction() {
        sendResult(Activity.RESULT_OK, new Intent()
                .putExtra("editor_factory", getArguments().getSerializable("editor_factory")));
        onAfterConfirm();
        saveShowAgainPreference();
    }

    // Override method to perform some actions after confirmation
    protected void onAfterConfirm() {
    }

    protected void saveShowAgainPreference() {
        final FragmentActivity activity = getActivity();
        // getShowsDialog is false when the fragment is embedded rather than shown as a dialog. A
        // checked box means do not show again, so the saved value is its negation: checked stores
        // false.
        if (getShowsDialog() && shouldShowCheckBox()) {
            final String key = getArguments().getString("pref_key");
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            settings.edit().putBoolean(key, !isShowAgainChecked()).apply();
        }
    }

    protected void onCancel() {
        cancel();
        dismissAllowingStateLoss();
    }
}
