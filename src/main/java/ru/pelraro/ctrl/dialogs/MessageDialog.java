/*
 * Base for dialogs that show a loading indicator while an operation runs. Subclasses build their
 * arguments with createArgsWithMessageId or createArgsWithMessageText and implement
 * startOperation. onCreate calls startOperation only when there is no saved state, so a recreated
 * dialog does not start the operation again. onAttach fills in the request code from the target
 * request code when it is unknown, then gets the data manager.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.StringRes;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.LoadingDialogBuilder;

public abstract class MessageDialog extends AbstractAccessDialogFragment {
    private CommonDataManager dataManager;

    @Override
    public void onAttach(Activity activity) {
        if (getRequestCode() == RequestCode.UNKNOWN) {
            setRequestCode(RequestCode.from(getTargetRequestCode()));
        }
        super.onAttach(activity);
        dataManager = CommonDataManager.from(activity);
    }


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LoadingDialogBuilder progress = new LoadingDialogBuilder(getActivity());
		// -1 means no message_id was stored. For example, createArgsWithMessageText leaves
		// message_id unset, so getInt returns -1 and message_text is shown.
		int messageIdResource = getArguments().getInt("message_id", -1);
		progress.setMessage(messageIdResource == -1 ? getArguments().getString("message_text") : getString(messageIdResource));
		// Neither args builder stores "cancelable", so the dialog is not cancelable unless a
		// subclass adds it.
		setCancelable(getArguments().getBoolean("cancelable", false));
		return progress.create();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startOperation();
        }
    }
    
    protected abstract void startOperation();
    
    protected static Bundle createArgsWithMessageId(@StringRes int titleId, @StringRes int messageId) {
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putInt("message_id", messageId);
        return args;
    }
    
    protected static Bundle createArgsWithMessageText(@StringRes int titleId, String messageText) {
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putString("message_text", messageText);
        return args;
    }

    /**
     * Returns null until onAttach has run.
     */
    protected CommonDataManager getDataManager() {
        return dataManager;
    }
}
