/*
 * Base for dialogs that save attachments to the cloud. startOperation builds an access event from
 * getAttaches, which calls the data manager's saveAttachmentToCloud. On completion handleResult
 * runs before dismissal and splits three ways: success shows a snackbar with a view action and
 * sends RESULT_OK; a full-cloud status shows a plural message and sends RESULT_CANCELED; any other
 * failure sends RESULT_CANCELED with a "retry" flag. Subclasses supply the attachments, completion
 * text, snackbar duration and anchor id. The action opens the cloud app at the saved folder, or
 * its store page when the app or a matching activity is missing.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.my.mail.R;

import java.util.Collection;

import ru.pelraro.fragments.mailbox.SnackbarDispatcher;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.safeutils.SafeIntentResolver;

public abstract class SaveToCloudDialog extends MessageDialog {

    protected SaveToCloudDialog() {
    }

    @Override
    protected void startOperation() {
        // getAttaches is evaluated once and the collection is stored in the event, which then
        // carries it to the data manager.
        executeAccessEvent(new SaveAttachmentsEvent(this, getAttaches()));
    }

    private void handleResult(final Command result) {
        Object commandResult = result.getResult();
        if (CommandStatusUtils.statusOK(commandResult)) {
            // On success the result data is taken from the OK status and read as
            // SaveAttachmentsToCloudCommand.Result.
            showResult((SaveAttachmentsToCloudCommand.Result) ((CommandStatus.OK) commandResult).getData());
            sendResultCode(Activity.RESULT_OK);
        } else if (commandResult instanceof MailCommandStatus.ERROR_CLOUD_IS_FULL) {
            showCloudFullMessage();
            sendResultCode(Activity.RESULT_CANCELED);
        } else {
            // The "retry" extra lets the receiver tell a generic failure from the full-cloud case,
            // which sends RESULT_CANCELED without it.
            sendResult(Activity.RESULT_CANCELED, new Intent().putExtra("retry", true));
        }
    }

    private void showCloudFullMessage() {
        // getAttaches is called again to pick the plural form; e.g. three attachments select the
        // form for 3.
        CharSequence message = getResources().getQuantityText(R.plurals.cloud_mail_ru_is_full, getAttaches().size());
        SnackbarFactory.from(getContext()).newMessage()
                .setMessage(message.toString())
                .show();
    }

    private void showResult(SaveAttachmentsToCloudCommand.Result data) {
        FragmentActivity activity = getActivity();
        OpenCloudListener clickListener = new OpenCloudListener(data.getFolder(), activity);
        SnackbarMessage snackbarMessage = new SnackbarMessage()
                .setMessage(getCompletionMessage(data))
                .setDuration(getResultCode(data))
                .setAction(getString(R.string.view), clickListener);
        // An activity that implements SnackbarHost shows the snackbar itself. Otherwise
        // SnackbarDispatcher places it using this fragment and the subclass's anchor id.
        Object hostObject = activity;
        if (hostObject instanceof SnackbarHost) {
            ((SnackbarHost) hostObject).showSnackbar(snackbarMessage);
        } else {
            SnackbarDispatcher.forFragment(this, getAnchorId()).showSnackbar(snackbarMessage);
        }
    }

    /**
     * Despite the name, showResult passes this value to setDuration.
     */
    protected abstract int getResultCode(SaveAttachmentsToCloudCommand.Result result);

    protected abstract String getCompletionMessage(SaveAttachmentsToCloudCommand.Result result);

    protected abstract Collection<Attach> getAttaches();

    @IdRes
    protected abstract int getAnchorId();

    /**
     * Keeps the activity context from showResult so the click can start activities later; the
     * folder id becomes part of the URI path.
     */
    private static class OpenCloudListener implements View.OnClickListener {

        private final String folderId;
        private final Context context;

        public OpenCloudListener(String folderId, Context context) {
            this.folderId = folderId;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            // The install check looks up package info first. Even when the app is installed,
            // openCloudApp falls back to the store page if no activity resolves the intent.
            if (isCloudInstalled()) {
                openCloudApp();
            } else {
                openStorePage();
            }
        }

        private Context getContext() {
            return context;
        }

        private void openStorePage() {
            Resources resources = getContext().getResources();
            String link = resources.getString(R.string.cloud_link);
            String packageName = resources.getString(R.string.cloud_package_name);
            // The store link goes through the ads manager's tracker, which opens the given package
            // name.
            CommonDataManager.from(getContext()).getAdsManager().tracker(link).open(packageName);
        }

        private void openCloudApp() {
            Intent intent = new Intent();
            // The current profile's login becomes the "account" query parameter.
            String login =  CommonDataManager.from(getContext()).getMailboxContext().getProfile().getLogin();
            Uri uri = buildFolderUri(login, folderId);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage("ru.pelraro.cloud");
            intent.setData(uri);
            ComponentName componentName = (ComponentName) SafeIntentResolver.from(getContext()).resolveActivity(intent)
                    .withDefault(null).execute();
            if (componentName == null) {
                openStorePage();
            } else {
                getContext().startActivity(intent);
            }
        }

        private static Uri buildFolderUri(String id, String folderId) {
            return new Uri.Builder().scheme("content")
                    .authority("ru.pelraro.cloud.filestructure")
                    .appendPath("openfolder")
                    .appendPath(folderId)
                    .appendQueryParameter("account", id)
                    .build();
        }

        private boolean isCloudInstalled() {
            return SafeIntentResolver.from(getContext()).getPackageInfo("ru.pelraro.cloud")
                    .withDefault(null).execute() != null;
        }
    }

    private static class SaveAttachmentsEvent extends DialogFragmentAccessEvent<SaveToCloudDialog> {

        private static final long serialVersionUID = -8745089087503422957L;

        /**
         * Held as passed and serialized with the event, since the event is Serializable.
         */
        private final Collection<Attach> mAttaches;

        protected SaveAttachmentsEvent(SaveToCloudDialog dialog, Collection<Attach> attaches) {
            super(dialog);
            mAttaches = attaches;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            getDataManagerOrThrow().saveAttachmentToCloud(accessCallBackHolder, SaveAttachmentsEvent.this, mAttaches);
        }

        @Override
        public void onComplete(@NonNull SaveToCloudDialog dialog, Command command) {
            // The result is handled before dismissal, so getActivity and the fragment-based
            // snackbar dispatcher in showResult are used before the dismissal is requested.
            dialog.handleResult(command);
            dialog.dismissAllowingStateLoss();
        }
    }
}
