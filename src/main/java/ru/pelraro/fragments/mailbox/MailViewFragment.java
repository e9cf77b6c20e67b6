package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bridelio.android.view.web.MailMessageContainer;
import com.bridelio.android.view.web.MailWebView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.fragments.adapter.AdvertisingView;
import ru.pelraro.mailapp.chrometabs.CustomTabsLauncher;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.AttachMoneyCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailAttacheMoney;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MoneyToViewModelConverter;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.ActivityScreenCallbacks;
import ru.pelraro.ui.attachmentsgallery.AttachPagerAdapter;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * The screen that shows one message. It is created for a {@link HeaderInfo} (the list data of
 * the message: id, folder, account, sender) passed in its arguments as "extra_mail_header_info";
 * the message itself is then loaded by the data manager from that header, and {@link State}
 * tells how far loading and rendering have got.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
public class MailViewFragment extends BaseMailboxFragment implements AdvertisingView.ViewabilityListener,
        WebViewContentListener {

    private static final Log LOG = Log.getLog(MailViewFragment.class);

    public static final String EXTRA_MAIL_HEADER_INFO = "extra_mail_header_info";
    public static final String EXTRA_IN_PANEL = "extra_in_panel";
    private static final String READ_ACTIVITY = "ru.pelraro.ui.ReadThreadMailsActivity";
    private static final String STATE_SCROLL_Y = "mail_view_scroll_y";

    private State mState = State.INITIAL;
    @Nullable
    private MailMessageContent mMailContent;
    @Nullable
    private AnalyticsEventListener mAnalyticsEventListener;
    private boolean mPageVisible;
    private int mScrollY;
    private boolean mMoneyStatesRequested;
    @Nullable
    private ViewTreeObserver.OnScrollChangedListener mScrollListener;

    private MailMessageContainer mScrollView;
    private View mHeaderView;
    private View mHiddenBlock;
    private TextView mSubjectView;
    private TextView mDateView;
    private MailWebView mBodyView;
    private View mAttachView;
    private View mFooterView;
    private LetterView mLetterViewPrimary;
    private LetterView mLetterViewSecondary;
    private LetterView mLetterViewTertiary;
    /**
     * The ads shown in the message's ad slots (above the body, below the message); they count
     * their impressions as the message scrolls.
     */
    private final List<AdvertisingView> mShownAds = new ArrayList<>();

    /**
     * The read mark of a message or thread header: checked while it is unread.
     */
    public static Drawable createReadCheckDrawable(Resources resources) {
        return createCheckedDrawable(resources, R.drawable.ic_folder_unread, R.drawable.ic_action_read_contrast);
    }

    /**
     * The flag of a message or thread header: checked while it is flagged.
     */
    public static Drawable createFlagIcon(Resources resources) {
        return createCheckedDrawable(resources, R.drawable.ic_folder_flagged, R.drawable.ic_action_flag_contrast);
    }

    private static Drawable createCheckedDrawable(Resources resources, int checkedRes, int uncheckedRes) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked}, resources.getDrawable(checkedRes));
        drawable.addState(new int[0], resources.getDrawable(uncheckedRes));
        return drawable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mScrollY = savedInstanceState.getInt(STATE_SCROLL_Y);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mailview, menu);
    }

    /**
     * The loaded message may be redirected where the account's transport can, and unsubscribed
     * from where the configuration allows it and the message came through a mailing list.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean loaded = mMailContent != null;
        menu.findItem(R.id.mailview_action_redirect).setVisible(loaded
                && CommonDataManager.from(getContext()).isFeatureSupported(MailFeature.REDIRECT_MAIL));
        menu.findItem(R.id.mailview_action_unsubscribe).setVisible(loaded && mMailContent.canUnsubscribe()
                && ConfigurationProvider2.from(getContext()).getConfiguration().isUnsubscribeEnabled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HeaderInfo<?> headerInfo = getHeaderInfo();
        if (item.getItemId() == R.id.mailview_action_redirect && headerInfo != null) {
            startActivity(new Intent(getString(R.string.action_redirect))
                    .putExtra("extra_new_mail_params", new NewMailParameters.Builder().setHeaderInfo(headerInfo).build()));
            return true;
        }
        if (item.getItemId() == R.id.mailview_action_unsubscribe && headerInfo != null) {
            executeAccessEvent(new UnsubscribeEvent(this, headerInfo.getMailMessageId(), headerInfo.getThreadId()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mailview_fragment, container, false);
        mScrollView = (MailMessageContainer) root.findViewById(R.id.mailview_scroll);
        mScrollView.setHeader(inflater.inflate(R.layout.mailview_top, mScrollView, false));
        mScrollView.setFooter(inflater.inflate(R.layout.mailview_bottom, mScrollView, false));
        ViewGroup headerContainer = (ViewGroup) root.findViewById(R.id.mailview_header_container);
        mHeaderView = inflater.inflate(getLayoutId(), headerContainer, false);
        headerContainer.addView(mHeaderView);
        mHiddenBlock = inflater.inflate(getHiddenLayoutId(), headerContainer, false);
        mHiddenBlock.setVisibility(View.GONE);
        headerContainer.addView(mHiddenBlock);
        mSubjectView = (TextView) root.findViewById(R.id.mailview_subject);
        mDateView = (TextView) mHeaderView.findViewById(R.id.mailview_date);
        mBodyView = mScrollView.getWebView();
        mBodyView.setWebViewClient(new LinkClient());
        mBodyView.getSettings().setJavaScriptEnabled(true);
        mBodyView.addJavascriptInterface(new MessageRenderJsBridge(this), "MessageRenderJsBridge");
        mBodyView.addJavascriptInterface(new SubmitHandlerJsBridge(this, getContext().getApplicationContext()),
                SubmitHandlerJsBridge.JS_CLASS_NAME);
        mAttachView = root.findViewById(R.id.mailview_attachments);
        mFooterView = root.findViewById(R.id.mailview_footer);
        mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                sendAnalyticsEvent(AnalyticEvent.MESSAGE_VIEW_SCROLL);
                for (AdvertisingView ad : mShownAds) {
                    ad.getActionListener().onAction();
                }
            }
        };
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
        mHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateHiddenBlock(mHiddenBlock.getVisibility() != View.VISIBLE);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshHeader();
        if (mMailContent == null) {
            loadContent();
        } else {
            updateContent();
        }
    }

    @Override
    public void onDestroyView() {
        if (mScrollView != null && mScrollListener != null) {
            ViewTreeObserver observer = mScrollView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnScrollChangedListener(mScrollListener);
            }
        }
        mScrollListener = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SCROLL_Y, mScrollView == null ? mScrollY : mScrollView.getScrollContainerY());
    }

    private void loadContent() {
        HeaderInfo<?> headerInfo = getHeaderInfo();
        if (headerInfo != null && getState() != State.LOADING) {
            setState(State.LOADING);
            executeAccessEvent(new LoadContentEvent(this, headerInfo));
        }
    }

    void onContentLoaded(@Nullable MailMessageContent content) {
        if (content == null) {
            setState(State.LOADED_CONTENT_ERROR);
            return;
        }
        mMailContent = content;
        setState(State.LOADED_CONTENT_OK);
        updateContent();
        refreshHeader();
        if (mPageVisible) {
            markAsRead();
        }
        if (getActivity() instanceof ActivityScreenCallbacks) {
            ((ActivityScreenCallbacks) getActivity()).onMailContentLoaded(content.getId());
        }
        if (!content.getAttachMoney().isEmpty() && !mMoneyStatesRequested) {
            requestMoneyStates();
        }
    }

    /**
     * Asks the server once for the states of the message's money transfers; once they are
     * stored, the message is read again to show them.
     */
    private void requestMoneyStates() {
        HeaderInfo<?> headerInfo = getHeaderInfo();
        final CommonDataManager dataManager = CommonDataManager.from(getContext());
        mMoneyStatesRequested = true;
        dataManager.submitRequest(new AttachMoneyCommand(getContext(), dataManager.getMailboxContext(),
                headerInfo.getMailMessageId(), String.valueOf(headerInfo.getFolderId())), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (getView() != null) {
                    setState(State.INITIAL);
                    loadContent();
                }
            }
        });
    }

    /**
     * The stored banners of the message's two ad slots came with the message (MSG_BODY above the
     * body, MESSAGEBELOW under it); each is shown with the parameters of the last ad server answer.
     */
    void onBannersLoaded(@Nullable final BannersContent top, @Nullable final BannersContent bottom) {
        if (top == null && bottom == null || getActivity() == null) {
            return;
        }
        CommonDataManager.from(getActivity()).submitRequest(new GetAdsParametersCommand(getActivity()), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (getView() != null && DatabaseCommand.statusOK(command.getResult())) {
                    AdvertisingParameters parameters = (AdvertisingParameters) ((AsyncDbHandler.CommonResponse) command.getResult()).getItem();
                    if (parameters != null) {
                        mShownAds.clear();
                        showBanner(R.id.mailview_banner_top, top, parameters);
                        showBanner(R.id.mailview_banner_bottom, bottom, parameters);
                    }
                }
            }
        });
    }

    private void showBanner(int slotId, @Nullable BannersContent content, AdvertisingParameters parameters) {
        View slot = getView().findViewById(slotId);
        AdvertisingView ad = content == null ? null : createReadEmailBanner(content);
        if (ad == null) {
            slot.setVisibility(View.GONE);
            return;
        }
        slot.setVisibility(View.VISIBLE);
        ad.setParameters(parameters);
        ad.setViewTracker(AdvertisingView.ViewabilityTracker.forView(slot).setListener(this));
        mShownAds.add(ad);
    }

    /**
     * The ad of the first banner whose providers can show on the read screen, trying each banner's
     * providers in order; null when none can.
     */
    @Nullable
    private AdvertisingView createReadEmailBanner(BannersContent content) {
        for (AdvertisingBanner banner : content.getBanners()) {
            boolean hasProvider = banner.getCurrentProvider() != null || banner.moveToNext();
            while (hasProvider) {
                try {
                    return banner.getCurrentProvider().getType().getBinderFactory().createReadEmailBannerBinder(getActivity(), banner);
                } catch (UnsupportedOperationException e) {
                    hasProvider = banner.moveToNext();
                }
            }
        }
        return null;
    }

    /**
     * How much of an ad view is on the screen.
     */
    @Override
    public void onViewabilityChanged(@NonNull View view, @NonNull RectF visibleRect) {
        Rect rect = new Rect();
        if (view.getLocalVisibleRect(rect)) {
            visibleRect.set(rect);
        } else {
            visibleRect.setEmpty();
        }
    }

    @Nullable
    public MailMessageContent getMailContent() {
        return mMailContent;
    }

    @Nullable
    public String getMailMessageId() {
        HeaderInfo<?> headerInfo = getHeaderInfo();
        return headerInfo == null ? null : headerInfo.getMailMessageId();
    }

    /**
     * Shows the loaded body in the web view: its html as formatted for the screen (without the
     * sender's scripts), or for a message with no html its text; the message counts as rendered
     * once its body is in place.
     */
    public void updateContent() {
        if (mBodyView != null && mMailContent != null) {
            String body = mMailContent.getBodyPlain();
            String html = mMailContent.getBodyHTML();
            mBodyView.loadDataWithBaseURL("https://" + getString(R.string.webview_base_host), MessageRenderJsBridge.appendScripts(
                    getContext(), TextUtils.isEmpty(html) ? linkify(body == null ? "" : body)
                    : Locator.from(getContext()).locate(HtmlFormatter.class).format(html).getFormattedHtml()), "text/html", "utf-8", null);
            bindSmartReplies();
            bindAttachments();
            setState(State.RENDERED);
            onContentHeightReady();
        }
    }

    @Override
    public void setContentHeight(int contentHeight) {
        mScrollView.setContentHeight(contentHeight);
    }

    @Override
    public void onContentScrolled(int scrollY) {
    }

    /**
     * The page stopped a form of the letter from being submitted, as the configuration does not
     * let forms submit.
     */
    @Override
    public void onFormSubmitPrevented() {
        if (getActivity() != null) {
            new ru.pelraro.uikit.dialog.DialogBuilderFactory.AlertBuilder(getActivity()).setTitle(R.string.app_name)
                    .setMessage(getString(R.string.submit_form_not_supported, getString(R.string.submit_form_not_supported_title_app_name)))
                    .setCancelable(true).setPositiveButton(R.string.ok, null).create().show();
        }
    }

    /**
     * The text as html, its web addresses become links.
     */
    private static String linkify(String text) {
        SpannableString linked = new SpannableString(text);
        Linkify.addLinks(linked, Linkify.WEB_URLS);
        return Html.toHtml(linked);
    }

    /**
     * A link tapped in the body opens as the app opens links: in a Custom Tab, or in the browser
     * when the user chose so or no Custom Tabs are there.
     */
    private static class LinkClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            CustomTabsLauncher.create(url).launch(view.getContext());
            return true;
        }
    }

    /**
     * The files of the message in the order the attachment gallery pages them: attachments,
     * then attachment links, then the cloud files.
     */
    private List<AttachInformation> getGalleryAttaches() {
        List<AttachInformation> attaches = new ArrayList<>();
        if (mMailContent != null) {
            attaches.addAll(mMailContent.getAttachList(Attach.Disposition.ATTACHMENT));
            attaches.addAll(mMailContent.getAttachLinksList());
            attaches.addAll(mMailContent.getAttachmentsCloud());
            attaches.addAll(mMailContent.getAttachmentsCloudStock());
        }
        return attaches;
    }

    /**
     * The short answers suggested for the message, where the account may send smart replies;
     * none when it may not.
     */
    private String[] getSmartReplies() {
        return mMailContent == null || TextUtils.isEmpty(mMailContent.getSmartReply())
                || !CommonDataManager.from(getContext()).isFeatureSupported(MailFeature.SMART_REPLY, getContext())
                ? new String[0] : mMailContent.getSmartReply().split("\n");
    }

    /**
     * A row per suggested answer under the body; a tap opens the reply with that answer.
     */
    private void bindSmartReplies() {
        ViewGroup list = (ViewGroup) getView().findViewById(R.id.mailview_smart_replies);
        list.removeAllViews();
        for (final String answer : getSmartReplies()) {
            TextView row = new TextView(list.getContext());
            row.setText(answer);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCompose(R.string.action_reply, false, answer);
                }
            });
            list.addView(row);
        }
    }

    /**
     * A row per file of the message under the body; a tap opens the file in the gallery. Then a
     * row per money transfer with its state.
     */
    private void bindAttachments() {
        if (!(mAttachView instanceof ViewGroup)) {
            return;
        }
        ViewGroup list = (ViewGroup) mAttachView;
        list.removeAllViews();
        List<AttachInformation> attaches = getGalleryAttaches();
        for (int i = 0; i < attaches.size(); i++) {
            final int position = i;
            TextView row = new TextView(list.getContext());
            row.setText(attaches.get(i).getFullName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAttachment(position);
                }
            });
            list.addView(row);
        }
        for (MailAttacheMoney money : MoneyToViewModelConverter.convert(mMailContent.getAttachMoney())) {
            TextView row = new TextView(list.getContext());
            row.setText(getString(R.string.mailview_money, money.getAmount() + " " + money.getCurrency().getSymbol(),
                    getResources().getStringArray(R.array.mailview_money_states)[money.getTransactionState().ordinal()]));
            list.addView(row);
        }
    }

    /**
     * Opens the attachment gallery of the message on the file at the position; the gallery loads
     * the other files of the message itself.
     */
    public void openAttachment(int position) {
        List<AttachInformation> attaches = getGalleryAttaches();
        HeaderInfo<?> headerInfo = getHeaderInfo();
        if (headerInfo == null || position >= attaches.size()) {
            return;
        }
        Intent intent = new Intent(getActivity(), AttachmentGalleryActivity.class)
                .putExtra("mail_id", headerInfo.getMailMessageId())
                .putExtra("mail_account", headerInfo.getAccountName())
                .putExtra("from", mMailContent.getFrom())
                .putExtra("folder_id", headerInfo.getFolderId())
                .putExtra("attachments_count", attaches.size())
                .putExtra("start_position", position)
                .putExtra("current_visible_attach_position", position)
                .putExtra("first_visible_position", 0)
                .putExtra("last_visible_position", attaches.size() - 1)
                .putExtra("visible_attachments", new AttachPagerAdapter.AttachHolder(attaches.get(position), null, true));
        startActivity(intent);
    }

    /**
     * Binds the addresses of the shown message, from its loaded content when there is one, else
     * from the list header.
     */
    public void refreshHeader() {
        HeaderInfo<?> headerInfo = getHeaderInfo();
        if (mHeaderView == null || headerInfo == null) {
            return;
        }
        mSubjectView.setText(mMailContent != null ? mMailContent.getSubject() : headerInfo.getSubject());
        mDateView.setText(mMailContent == null ? "" : DateUtils.formatDateTime(getContext(), mMailContent.getFullDate(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
        bindFromAddress(headerInfo, TextUtils.isEmpty(headerInfo.getTo()));
        bindRecipientFields();
    }

    /**
     * The body has its height: the scroll position kept from before is put back.
     */
    public void onContentHeightReady() {
        if (mScrollView != null && mState == State.RENDERED) {
            mScrollView.scrollTo(0, mScrollY);
        }
    }

    /**
     * Keeps the scroll position while the panel is paused.
     */
    public void restoreScrollPosition() {
        if (mScrollView != null) {
            mScrollY = mScrollView.getScrollContainerY();
        }
    }

    /**
     * Forgets a failed load so the message is loaded again when shown.
     */
    public void resetLoadState() {
        if (mState == State.LOADED_CONTENT_ERROR || mState == State.LOADING) {
            setState(State.INITIAL);
            if (getView() != null) {
                loadContent();
            }
        }
    }

    public void removeDialogs() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    public void markAsRead() {
        HeaderInfo<?> headerInfo = getHeaderInfo();
        if (headerInfo != null && headerInfo.isNew()) {
            executeAccessEvent(new MarkMessageEvent(this, headerInfo.getThreadId(), MarkOperation.UNREAD_UNSET, headerInfo.getMailMessageId()));
        }
    }

    public void setAnalyticsEventListener(@Nullable AnalyticsEventListener listener) {
        mAnalyticsEventListener = listener;
    }

    private void sendAnalyticsEvent(AnalyticEvent event) {
        if (mAnalyticsEventListener != null) {
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("message_id", getMailMessageId());
            mAnalyticsEventListener.onAnalyticsEvent(event, attributes);
        }
    }

    /**
     * The pager moved onto this page with its ads; the ad slots of the message count their
     * impressions as it scrolls.
     */
    public void onAdsShown() {
    }

    public void onShownInPager() {
        onPageVisible();
    }

    public void onPageVisible() {
        mPageVisible = true;
        if (mState == State.INITIAL && getView() != null) {
            loadContent();
        }
    }

    public void onPageHidden() {
        mPageVisible = false;
        restoreScrollPosition();
    }

    public void finishActionMode() {
        if (getActivity() instanceof android.support.v7.app.AppCompatActivity) {
            ((android.support.v7.app.AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
        }
    }

    /**
     * The read screen's bar shows the subject of the shown message.
     */
    public void setupToolbar() {
        if (getActivity() instanceof android.support.v7.app.AppCompatActivity) {
            android.support.v7.app.ActionBar bar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
            HeaderInfo<?> headerInfo = getHeaderInfo();
            if (bar != null && headerInfo != null) {
                bar.setTitle(mMailContent != null ? mMailContent.getSubject() : headerInfo.getSubject());
            }
        }
    }

    public void onRequestResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A reply needs the loaded message.
     */
    public boolean canReply() {
        return mMailContent != null;
    }

    public void reply() {
        startCompose(R.string.action_reply, false, null);
    }

    public void replyAll() {
        startCompose(R.string.action_reply, true, null);
    }

    public void forward() {
        HeaderInfo<?> headerInfo = getHeaderInfo();
        if (headerInfo != null) {
            startActivity(new Intent(getString(R.string.action_forward))
                    .putExtra("extra_new_mail_params", new NewMailParameters.Builder().setHeaderInfo(headerInfo).build()));
        }
    }

    /**
     * @param smartReply the suggested answer the reply starts from, or null for a plain reply
     */
    private void startCompose(@StringRes int action, boolean replyAll, @Nullable String smartReply) {
        HeaderInfo<?> headerInfo = getHeaderInfo();
        if (headerInfo != null) {
            boolean hasSmartReply = getSmartReplies().length > 0;
            startActivity(new Intent(getString(action))
                    .putExtra("reply_all", replyAll)
                    .putExtra("extra_new_mail_params", new NewMailParameters.Builder().setHeaderInfo(headerInfo).setBody(smartReply).build())
                    .putExtra("extra_smart_reply_params", new SmartReplyFragmentParams(hasSmartReply, smartReply != null, hasSmartReply)));
        }
    }

    @LayoutRes
    protected int getLayoutId() {
        return R.layout.mailview_header;
    }

    @LayoutRes
    protected int getHiddenLayoutId() {
        return R.layout.mailview_hidden_block;
    }

    /**
     * The first row of the header: the sender.
     */
    protected void bindFromAddress(HeaderInfo<?> info, boolean noTo) {
        findFromBlock();
        setupRecipientRow(getLetterViewSecondary(), info.getFrom(), R.string.mailbox_from, getHeaderView(), null);
    }

    /**
     * The rows of the hidden block: recipients and copies.
     */
    protected void bindRecipientFields() {
        HeaderInfo<?> info = getHeaderInfo();
        if (info != null) {
            findToBlock();
            bindAddressBlock(getLetterViewPrimary(), info.getTo(), R.string.mailbox_to);
            findCcBlock();
            bindAddressBlock(getLetterViewTertiary(), info.getCC(), R.string.mailbox_cc);
        }
    }

    /**
     * Shows or hides the block of further addresses.
     *
     * @return true when the block changed
     */
    protected boolean updateHiddenBlock(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (mHiddenBlock == null || mHiddenBlock.getVisibility() == visibility) {
            return false;
        }
        mHiddenBlock.setVisibility(visibility);
        return true;
    }

    protected void findToBlock() {
        mLetterViewPrimary = (LetterView) findInHeader(R.id.to_block);
    }

    protected void findFromBlock() {
        mLetterViewSecondary = (LetterView) findInHeader(R.id.from_block);
    }

    protected void findCcBlock() {
        mLetterViewTertiary = (LetterView) findInHeader(R.id.cc_block);
    }

    protected void findCcDivider() {
        mAttachView = findInHeader(R.id.cc_divider);
    }

    protected void findToDivider() {
        mFooterView = findInHeader(R.id.to_divider);
    }

    private View findInHeader(int id) {
        View view = mHeaderView.findViewById(id);
        return view != null ? view : mHiddenBlock.findViewById(id);
    }

    /**
     * A row of the header: the label and the addresses; a subject view, when given, is shown in
     * the header in its place.
     */
    protected void setupRecipientRow(LetterView row, String addresses, @StringRes int label, View header,
                                     @Nullable View subject) {
        bindAddressBlock(row, addresses, label);
        if (subject != null && header instanceof ViewGroup && subject.getParent() == null) {
            ((ViewGroup) header).addView(subject);
        }
    }

    /**
     * A row of addresses, hidden when there are none.
     */
    protected void bindAddressBlock(LetterView row, String addresses, @StringRes int label) {
        if (row == null) {
            return;
        }
        if (TextUtils.isEmpty(addresses)) {
            row.setVisibility(View.GONE);
        } else {
            row.setText(getString(label) + " " + addresses);
            row.setVisibility(View.VISIBLE);
        }
    }

    protected View getHeaderView() {
        return mHeaderView;
    }

    protected View getAttachView() {
        return mAttachView;
    }

    protected View getFooterView() {
        return mFooterView;
    }

    protected LetterView getLetterViewPrimary() {
        return mLetterViewPrimary;
    }

    protected LetterView getLetterViewSecondary() {
        return mLetterViewSecondary;
    }

    protected LetterView getLetterViewTertiary() {
        return mLetterViewTertiary;
    }

    public static MailViewFragment newInstance(HeaderInfo<?> headerInfo) {
        return newInstance(headerInfo, false);
    }

    /**
     * @param inPanel true when the message is shown beside the list (two-panel layout) rather
     *                than on its own read screen
     */
    public static MailViewFragment newInstance(HeaderInfo<?> headerInfo, boolean inPanel) {
        MailViewFragment fragment = new MailViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_MAIL_HEADER_INFO, headerInfo);
        args.putBoolean(EXTRA_IN_PANEL, inPanel);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    public HeaderInfo<?> getHeaderInfo() {
        Bundle args = getArguments();
        return args == null ? null : (HeaderInfo<?>) args.getParcelable(EXTRA_MAIL_HEADER_INFO);
    }

    public boolean isInPanel() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(EXTRA_IN_PANEL);
    }

    public State getState() {
        return mState;
    }

    protected void setState(State state) {
        LOG.d("state " + mState + " -> " + state);
        mState = state;
    }

    /**
     * How far the shown message has got: its content is loaded (or failed to load), then rendered
     * in the web view.
     */
    public enum State {
        INITIAL,
        LOADING,
        LOADED_CONTENT_OK,
        LOADED_CONTENT_ERROR,
        RENDERED
    }

    /**
     * The list data of a message to show: enough to find, label and route it before its content
     * is loaded. Two headers are equal in order when they name the same message.
     *
     * @param <T> the Parcelable type the header is built from or passed on as
     */
    public abstract static class HeaderInfo<T extends Parcelable> implements Parcelable, Comparable<HeaderInfo<?>> {

        private final String mMailMessageId;
        private final String mAccountName;
        private final long mFolderId;
        private final String mThreadId;
        private final String mFrom;
        private final String mTo;
        private final boolean mNew;
        private final MailItemTransactionCategory mMailCategory;
        private String mSubject;
        private String mCC;
        private boolean mFlagged;
        private long mDate;

        protected HeaderInfo(String mailMessageId, String accountName, long folderId, String threadId, String from,
                             String to, boolean isNew, MailItemTransactionCategory mailCategory) {
            mMailMessageId = mailMessageId;
            mAccountName = accountName;
            mFolderId = folderId;
            mThreadId = threadId;
            mFrom = from;
            mTo = to;
            mNew = isNew;
            mMailCategory = mailCategory == null ? MailItemTransactionCategory.NO_CATEGORIES : mailCategory;
        }

        protected HeaderInfo(Parcel in) {
            mMailMessageId = in.readString();
            mAccountName = in.readString();
            mFolderId = in.readLong();
            mThreadId = in.readString();
            mFrom = in.readString();
            mTo = in.readString();
            mNew = in.readByte() != 0;
            mMailCategory = MailItemTransactionCategory.valueOf(in.readString());
            mSubject = in.readString();
            mCC = in.readString();
            mFlagged = in.readByte() != 0;
            mDate = in.readLong();
        }

        /**
         * The list facts shown on a thread's header before the message is loaded.
         */
        protected void setListFields(String subject, String cc, boolean flagged, Date date) {
            mSubject = subject;
            mCC = cc;
            mFlagged = flagged;
            mDate = date == null ? 0 : date.getTime();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mMailMessageId);
            dest.writeString(mAccountName);
            dest.writeLong(mFolderId);
            dest.writeString(mThreadId);
            dest.writeString(mFrom);
            dest.writeString(mTo);
            dest.writeByte(mNew ? (byte) 1 : 0);
            dest.writeString(mMailCategory.name());
            dest.writeString(mSubject);
            dest.writeString(mCC);
            dest.writeByte(mFlagged ? (byte) 1 : 0);
            dest.writeLong(mDate);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getMailMessageId() {
            return mMailMessageId;
        }

        public String getAccountName() {
            return mAccountName;
        }

        public long getFolderId() {
            return mFolderId;
        }

        public String getThreadId() {
            return mThreadId;
        }

        public String getFrom() {
            return mFrom;
        }

        public String getTo() {
            return mTo;
        }

        /**
         * @return whether the message was unread when its header was taken
         */
        public boolean isNew() {
            return mNew;
        }

        public MailItemTransactionCategory getMailCategory() {
            return mMailCategory;
        }

        public String getSubject() {
            return mSubject;
        }

        public String getCC() {
            return mCC;
        }

        public boolean isFlagged() {
            return mFlagged;
        }

        public Date getDate() {
            return new Date(mDate);
        }

        /**
         * The read screen for this header: the message pager, which also opens a thread of several
         * messages on the thread screen when thread view is on.
         */
        public Intent getViewActivityIntent(Context context) {
            return new Intent().setClassName(context, READ_ACTIVITY)
                    .putExtra(EXTRA_MAIL_HEADER_INFO, this);
        }

        /**
         * Whether the message may open in the panel beside the list on a tablet in landscape.
         */
        public boolean supportMailViewTabletLandscape() {
            return true;
        }

        /**
         * @return facts about the thread the header stands for, or null when it is a plain message
         */
        @Nullable
        public ThreadInfo getAdditionalThreadInfo() {
            return null;
        }

        @Override
        public int compareTo(HeaderInfo<?> other) {
            if (mMailMessageId == null) {
                return other.mMailMessageId == null ? 0 : -1;
            }
            return other.mMailMessageId == null ? 1 : mMailMessageId.compareTo(other.mMailMessageId);
        }

        /**
         * What a thread header adds to a message header.
         */
        public interface ThreadInfo {
            boolean isThreadHasMultipleMessages();
        }
    }

    /**
     * The header of a message taken from a message list item.
     */
    public static class MailMessageHeaderInfo extends HeaderInfo<MailMessageHeaderInfo> {

        public static final Creator<MailMessageHeaderInfo> CREATOR = new Creator<MailMessageHeaderInfo>() {
            @Override
            public MailMessageHeaderInfo createFromParcel(Parcel source) {
                return new MailMessageHeaderInfo(source);
            }

            @Override
            public MailMessageHeaderInfo[] newArray(int size) {
                return new MailMessageHeaderInfo[size];
            }
        };

        public MailMessageHeaderInfo(MailMessage message) {
            super(message.getId(), message.getAccountName(), message.getFolderId(), message.getMailThreadId(),
                    message.getFrom(), message.getTo(), message.isUnread(), message.getTransactionCategory());
            setListFields(message.getSubject(), null, message.isFlagged(), message.getDate());
        }

        protected MailMessageHeaderInfo(Parcel in) {
            super(in);
        }
    }

    /**
     * A row of addresses in the header: compact it is one line cut at the end, full it shows
     * every address.
     */
    public static class LetterView extends TextView {

        public LetterView(Context context) {
            super(context);
        }

        public LetterView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setCompact(boolean compact) {
            setSingleLine(compact);
            setEllipsize(compact ? TruncateAt.END : null);
        }
    }

    /**
     * Loads the content of the shown message into its fragment.
     */
    private static class LoadContentEvent extends FragmentAccessEvent<MailViewFragment> implements GetMessageCompletedListener {

        private static final long serialVersionUID = 6072953137418233310L;

        private final HeaderInfo<?> mHeaderInfo;

        LoadContentEvent(MailViewFragment fragment, HeaderInfo<?> headerInfo) {
            super(fragment);
            mHeaderInfo = headerInfo;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().getMailMessage(holder, mHeaderInfo, (GetMessageCompletedListener) this,
                    RequestInitiator.STANDARD, SelectMailContent.ContentType.HTML, SelectMailContent.ContentType.PLAIN_TEXT);
        }

        /**
         * The message and the banners of its two ad slots are in.
         */
        @Override
        public void onGetMessageCmdCompleted(Command<?, ?> command, @Nullable BannersContent topBanners, BannersContent bottomBanners) {
            onCommandComplete(command);
            MailViewFragment fragment = getFragment();
            if (fragment != null) {
                fragment.onBannersLoaded(topBanners, bottomBanners);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onComplete(@NonNull MailViewFragment fragment, Command command) {
            super.onComplete(fragment, command);
            MailMessageContent content = null;
            if (((GetMailMessageCommand) command).statusOK()) {
                content = ((CommandStatus.OK<MailMessageContent>) command.getResult()).getData();
            }
            fragment.onContentLoaded(content);
        }
    }

    /**
     * A click on a message in a list: the message is loaded for the read screen, which picks the
     * event up by its id.
     */
    public static class GetMessageEvent extends FragmentAccessEvent<Fragment> {

        private static final long serialVersionUID = -2375010839520493118L;

        private final HeaderInfo<?> mHeaderInfo;
        private final boolean mManual;

        /**
         * @param manual true when the user asked for the message again, false for a plain open
         */
        public GetMessageEvent(Fragment fragment, HeaderInfo<?> headerInfo, boolean manual) {
            super(fragment);
            mHeaderInfo = headerInfo;
            mManual = manual;
        }

        public HeaderInfo<?> getHeaderInfo() {
            return mHeaderInfo;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().getMailMessage(holder, mHeaderInfo, (ru.pelraro.mailbox.cmd.CommandCompleteListener) this,
                    mManual ? RequestInitiator.MANUAL : RequestInitiator.STANDARD, SelectMailContent.ContentType.HTML, SelectMailContent.ContentType.PLAIN_TEXT);
        }
    }

    /**
     * An edit of a message's stored row. A letter opened from the thread list gets that row only
     * when its thread's letters sync in: given the message's thread, that sync runs first.
     */
    abstract static class ThreadSyncedEvent extends FragmentAccessEvent<Fragment> {

        private static final long serialVersionUID = -2617905307143482153L;

        private final String mThreadId;

        ThreadSyncedEvent(Fragment fragment, String threadId) {
            super(fragment);
            mThreadId = threadId;
        }

        @Override
        public void access(final AccessCallBackHolder holder) throws AccessibilityException {
            if (mThreadId == null) {
                edit(holder);
                return;
            }
            getDataManagerOrThrow().getThreadMessagesLoader()
                    .refresh(mThreadId)
                    .withAccessCallBack(holder)
                    .withCompleteListener(new CommandCompleteListener() {
                        @Override
                        public void onCommandComplete(Command command) {
                            try {
                                edit(holder);
                            } catch (AccessibilityException e) {
                                onEventComplete();
                            }
                        }
                    })
                    .withoutFolderResolveCheck(0L)
                    .requestInitiator(RequestInitiator.STANDARD)
                    .load();
        }

        abstract void edit(AccessCallBackHolder holder) throws AccessibilityException;
    }

    /**
     * Unsubscribes from the mailing list of a message.
     */
    private static class UnsubscribeEvent extends ThreadSyncedEvent {

        private static final long serialVersionUID = -6012378455925741385L;

        private final String mMailId;

        UnsubscribeEvent(Fragment fragment, String mailId, String threadId) {
            super(fragment, threadId);
            mMailId = mailId;
        }

        @Override
        void edit(AccessCallBackHolder holder) throws AccessibilityException {
            new ru.pelraro.mailbox.content.EditorFactory.MailsEditorFactory(mMailId)
                    .edit(getDataManagerOrThrow())
                    .withAccessCallBack(holder)
                    .withCompleteListener(this)
                    .unsubscribe();
        }
    }

    /**
     * Sets or clears a mark (read, flag) on messages.
     */
    public static class MarkMessageEvent extends ThreadSyncedEvent {

        private static final long serialVersionUID = 3404633400932716186L;

        private final MarkOperation mOperation;
        private final String[] mMailIds;

        public MarkMessageEvent(Fragment fragment, MarkOperation operation, String... mailIds) {
            this(fragment, null, operation, mailIds);
        }

        MarkMessageEvent(Fragment fragment, String threadId, MarkOperation operation, String... mailIds) {
            super(fragment, threadId);
            mOperation = operation;
            mMailIds = mailIds;
        }

        @Override
        void edit(AccessCallBackHolder holder) throws AccessibilityException {
            new ru.pelraro.mailbox.content.EditorFactory.MailsEditorFactory(mMailIds)
                    .edit(getDataManagerOrThrow())
                    .withAccessCallBack(holder)
                    .withCompleteListener(this)
                    .mark(mOperation);
        }
    }
}
