/*
 * Turns each attach choice on the compose screen into a call to FilePicker.process. The option
 * methods pass a null Intent and a callback whose onAttach opens the matching source: camera
 * capture, file browser, gallery browser, a GET_CONTENT chooser, a money-transfer screen or the
 * cloud app. onIntentResult makes the reverse call, with the returned Intent and a null callback.
 * The file and gallery options run through PermissionCheckEvent subclasses via the fragment's
 * executeAccessEvent. Most entry points log an analytics event right after handing off to the
 * picker, unless the context implements AnalyticsExempt.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.mail.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.fragments.mailbox.PermissionCheckEvent;
import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.fragments.settings.AvatarSourceListener;
import ru.pelraro.fragments.settings.GetPhotoFromCamera;
import ru.pelraro.mailapp.AttachMoneyActivity;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.utils.safeutils.SafeIntentResolver;

public class AttachOptionsPresenter implements AttachOptions {

    private final FilePicker filePicker;
    private final BaseMailboxFragment fragment;

    public AttachOptionsPresenter(BaseMailboxFragment fragment, FilePicker filePicker) {
        this.fragment = fragment;
        this.filePicker = filePicker;
    }

    @Analytics
    @Override
    public void attachFromGallery(Serializable extras) {

        // The callback is only handed over here; when onAttach runs is decided by FilePicker, and
        // the event below is logged without waiting for it.
        filePicker.process(null, new GalleryAttachOption(extras));

        Context context = getContext();
        Map<String, String> analyticsCtx = new LinkedHashMap<String, String>();
        analyticsCtx.put("Action", String.valueOf("Gallery"));
        // A null context is not an instance of AnalyticsExempt, so a null context still reaches
        // AnalyticsTracker.from.
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("EditMessage_Attach_Action", analyticsCtx);
        }
    }

    @Analytics
    @Override
    public void attachFromCamera() {

        filePicker.process(null, new CameraAttachOption());

        Context context = getContext();
        Map<String, String> analyticsCtx = new LinkedHashMap<String, String>();
        analyticsCtx.put("Action", String.valueOf("Camera"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("EditMessage_Attach_Action", analyticsCtx);
        }
    }

    @Analytics
    @Override
    public void attachFromFile() {

        filePicker.process(null, new FileAttachOption());

        Context context = getContext();
        Map<String, String> analyticsCtx = new LinkedHashMap<String, String>();
        analyticsCtx.put("Action", String.valueOf("File"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("EditMessage_Attach_Action", analyticsCtx);
        }
    }

    @Analytics
    @Override
    public void openExternal() {

        filePicker.process(null, new OtherAppAttachOption());

        Context context = getContext();
        Map<String, String> analyticsCtx = new LinkedHashMap<String, String>();
        analyticsCtx.put("Action", String.valueOf("OpenExternal"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("EditMessage_Attach_Action", analyticsCtx);
        }
    }

    @Analytics
    @Override
    public void openMoneyTransfer(String account, String result) {

        filePicker.process(null, new MoneyAttachOption(account, result));

        Context context = getContext();
        Map<String, String> analyticsCtx = new LinkedHashMap<String, String>();
        analyticsCtx.put("Action", String.valueOf("Open"));
        // String.valueOf turns a null result into the text "null" rather than leaving the value
        // out.
        analyticsCtx.put("Mail", String.valueOf(result));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).logEvent("MoneyTransfer_WebForm_Action", analyticsCtx);
        }
    }

    /**
     * This is the only option method that logs no analytics event.
     */
    @Override
    public void attachFromCloud() {
        filePicker.process(null, new CloudAttachOption());
    }

    /**
     * The context is read from the fragment on each call rather than cached, so callbacks that run
     * later use whatever the fragment returns at that time.
     */
    Context getContext() {
        return fragment.getContext();
    }

    @Override
    public void onIntentResult(@Nullable Intent intentData) {
        // Returned results go through the same process call as the requests, with the roles of the
        // two arguments swapped.
        filePicker.process(intentData, null);
    }

    private class CameraAttachOption implements FilePicker.FilePickerCallback {
        @Override
        public void onAttach() {
            boolean hasFrontCamera = AccountAvatarAndNameFragment.hasFrontCamera(getContext());
            // The fragment must also implement AvatarSourceListener; otherwise this cast throws
            // ClassCastException when the camera option fires.
            new GetPhotoFromCamera(hasFrontCamera).getPhoto(fragment, (AvatarSourceListener) fragment);
        }
    }

    private class FileAttachOption implements FilePicker.FilePickerCallback {
        @Override
        public void onAttach() {
            // The browser is not started directly: executeAccessEvent runs FileBrowserEvent, which
            // does its permission check before launching.
            fragment.executeAccessEvent(new FileBrowserEvent(fragment));
        }
    }

    private class OtherAppAttachOption implements FilePicker.FilePickerCallback {
        @Override
        public void onAttach() {
            Intent intent = createGetContentIntent();
            // Any app that answers GET_CONTENT may serve this request; the request code sets its
            // result apart from those of the cloud and browser options.
            fragment.startActivityForRequest(intent, RequestCode.GET_ATTACH_FROM_ANOTHER_APP);
        }
    }

    private class MoneyAttachOption implements FilePicker.FilePickerCallback {
        private String moneyResult;
        private final String login;

        private MoneyAttachOption(String login, String moneyResult) {
            this.login = login;
            this.moneyResult = moneyResult;
        }

        @Override
        public void onAttach() {
            Intent intent = new Intent(getContext(), AttachMoneyActivity.class);
            intent.putExtra("account_login", login);
            intent.putExtra("money_result", moneyResult);
            fragment.startActivityForRequest(intent, RequestCode.ATTACH_MONEY);
        }
    }

    private class CloudAttachOption implements  FilePicker.FilePickerCallback {
        @Override
        public void onAttach() {
            openCloudOrMarket();
        }

        /**
         * The same GET_CONTENT intent is narrowed to the cloud app's package, and multiple
         * selection is allowed.
         */
        private void openCloudOrMarket() {
            Intent intent = createGetContentIntent();
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setPackage(fragment.getResources().getString(R.string.cloud_package_name));
            // withDefault(null) makes a failed lookup look the same as having no matching
            // activity, so both cases fall through to the store link.
            final ComponentName component = SafeIntentResolver
                    .from(getContext())
                    .resolveActivity(intent)
                    .withDefault(null)
                    .get();
            if (component == null) {
                // On this path no activity is started for a result; the store listing is opened
                // through the ads manager's tracker for the cloud package.
                openCloudMarketLink();
            } else {
                fragment.startActivityForRequest(intent, RequestCode.GET_ATTACH_FROM_CLOUD);
            }
        }

        private void openCloudMarketLink() {
            String market_link = fragment.getResources().getString(R.string.cloud_market_link);
            String package_name = fragment.getResources().getString(R.string.cloud_package_name);
            CommonDataManager.from(getContext()).getAdsManager().tracker(market_link).open(package_name);
        }
    }

    private class GalleryAttachOption implements FilePicker.FilePickerCallback {
        private Serializable extras;

        public GalleryAttachOption(Serializable extras) {
            this.extras = extras;
        }

        @Override
        public void onAttach() {
            fragment.executeAccessEvent(new GalleryBrowserEvent(fragment, extras));
        }
    }

    /**
     * Launches the in-app file browser only after the inherited permission check in access
     * succeeds.
     */
    private static class FileBrowserEvent extends PermissionCheckEvent<BaseMailboxFragment> {

        protected FileBrowserEvent(BaseMailboxFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder listener) throws AccessibilityException {
            // If super.access throws AccessibilityException, the browser is never started and
            // onEventComplete is never called.
            super.access(listener);
            Intent intent = new Intent(getAppContextOrThrow(), MailFileBrowserActivity.class)
                    .putExtra("extra_only_folder", false);
            getFragmentOrThrow().startActivityForRequest(intent, RequestCode.GET_ATTACH_FROM_FILE_BROWSER);
            // The event is marked complete only after the start request has been issued.
            onEventComplete();
        }
    }

    private static class GalleryBrowserEvent extends PermissionCheckEvent<BaseMailboxFragment> {

        private Serializable mExtras;

        private GalleryBrowserEvent(BaseMailboxFragment fragment, Serializable extras) {
            super(fragment);
            mExtras = extras;
        }

        @Override
        public void access(AccessCallBackHolder listener) throws AccessibilityException {
            super.access(listener);
            Intent intent = new Intent(getAppContextOrThrow(), MediaBrowserActivity.class);
            // The extras from attachFromGallery are passed through unchanged, including when they
            // are null.
            intent.putExtra("EXT_SELECTED_ITEMS", mExtras);
            getFragmentOrThrow().startActivityForRequest(intent, RequestCode.GET_ATTACH_FROM_GALLERY_BROWSER);
            onEventComplete();
        }
    }

    @NonNull
    private Intent createGetContentIntent() {
        // Implicitly allow the user to select a particular kind of data
        return new Intent(Intent.ACTION_GET_CONTENT, null)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
    }
}
