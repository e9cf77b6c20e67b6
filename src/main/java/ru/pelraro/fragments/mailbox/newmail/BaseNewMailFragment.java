/*
 * Compose screen for replies and forwards that shows the original message as a quote in a WebView
 * below the editor. A ViewState value decides which quote views are visible and which
 * HtmlBodyFactory builds the outgoing body. The expand button changes state directly, while edit
 * and delete first show a ConfirmationDialog and change state only when onActivityResult gets
 * RESULT_OK. The state is read from the saved Bundle in createWebView and written back in
 * onSaveInstanceState. fillFromMessage renders the quote: LoadFormattedBodyTask formats the HTML
 * in the background, then showFormattedResult configures the WebView and loads the result.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.entity.ContentType;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.ConfirmationDialog;
import ru.pelraro.fragments.mailbox.CompositeCommand;
import ru.pelraro.fragments.mailbox.MessageContentListener;
import ru.pelraro.fragments.mailbox.MessageRenderJsBridge;
import ru.pelraro.fragments.mailbox.SetUpFactory;
import ru.pelraro.fragments.mailbox.SubmitHandlerJsBridge;
import ru.pelraro.fragments.mailbox.WebViewContentListener;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.SingleDetach;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AsyncTaskDetachable;
import ru.pelraro.utils.Locator;

public abstract class BaseNewMailFragment extends AbstractNewMailFragment implements SetUpFactory, WebViewContentListener {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private WebView webView;
	private View replyButtons;
	/**
	 * Null until createWebView runs; the click listeners, onMessageLoaded and getHtmlBodyFactory
	 * all read it afterwards.
	 */
	private ViewState state;
	private View editButton;
	private View webviewOpenButton;
	private View deleteButton;

	protected abstract void fillEditBody();

	/**
	 * Shows the quote together with its buttons. Every listener here logs its action only while
	 * the fragment is added; otherwise an AnalyticsExempt context stands in and no event is sent.
	 */
	private View.OnClickListener expandQuoteListener = new View.OnClickListener() {

		@Analytics
		@Override
		public void onClick(View v) {
			state = ViewState.OPENED;
			setWebViewVisibility(View.VISIBLE);
			webviewOpenButton.setVisibility(View.GONE);
			ContextWrapper context;
			if (isAdded()) {
				context = getActivity();
			} else {
				context = new AnalyticsExempt();
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			final String action = String.valueOf("ExpandQuote");
			params.put("Action", action);
			if (!(context instanceof AnalyticsExempt)) {
				AnalyticsTracker.from(context).trackEvent("EditMessage_Action", params);
			}
		}
	};

	/**
	 * Only asks for confirmation. The switch to EDIT happens in onActivityResult when the dialog
	 * reports EDIT_WEB_VIEW with RESULT_OK.
	 */
	private View.OnClickListener editQuoteListener = new View.OnClickListener() {
		@Analytics
		@Override
		public void onClick(View v) {
			ConfirmationDialog dialog = ConfirmationDialog.newInstance(R.string.mailbox_edit_web_view_dialog_title, R.string.mailbox_edit_web_view_dialog_message);
			dialog.setResultTarget(BaseNewMailFragment.this, RequestCode.EDIT_WEB_VIEW);
			dialog.show(getFragmentManager(), "edit_web_view_dialog");
			ContextWrapper context;
			if (isAdded()) {
				context = getActivity();
			} else {
				context = new AnalyticsExempt();
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			final String action = String.valueOf("EditQuote");
			params.put("Action", action);
			if (!(context instanceof AnalyticsExempt)) {
				AnalyticsTracker.from(context).trackEvent("EditMessage_Action", params);
			}
		}
	};

	/**
	 * Only asks for confirmation. The switch to DELETED happens in onActivityResult on
	 * DELETE_WEB_VIEW with RESULT_OK.
	 */
	private View.OnClickListener deleteQuoteListener = new View.OnClickListener() {

		@Analytics
		@Override
		public void onClick(View v) {
			ConfirmationDialog dialog = ConfirmationDialog.newInstance(R.string.mailbox_delete_web_view_dialog_title, R.string.mailbox_delete_web_view_dialog_message);
			dialog.setResultTarget(BaseNewMailFragment.this, RequestCode.DELETE_WEB_VIEW);
			dialog.show(getFragmentManager(), "delete_web_view_dialog");
			ContextWrapper context;
			if (isAdded()) {
				context = getActivity();
			} else {
				context = new AnalyticsExempt();
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			final String action = String.valueOf("RemoveQuote");
			params.put("Action", action);
			if (!(context instanceof AnalyticsExempt)) {
				AnalyticsTracker.from(context).trackEvent("EditMessage_Action", params);
			}
		}
	};

	@Override
	public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled dialog, or any other request code, leaves the state unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case EDIT_WEB_VIEW:
				// Editing hides the quote, drops its attachments and moves the quoted text into
				// the editable body through the subclass's fillEditBody.
				state = ViewState.EDIT;
				setWebViewVisibility(View.GONE);
				clearAttaches();
				fillEditBody();
				break;
			case DELETE_WEB_VIEW:
				state = ViewState.DELETED;
				setWebViewVisibility(View.GONE);
				getMessageContainer().scrollTo(0, 0);
				clearAttaches();
				break;
			default:
				break;
			}
		}
	}

	private void clearAttaches() {
		// Empties the editor's remote attachment list, which fillFromMessage filled with the
		// quoted message's inline attachments.
		getAttachmentsEditor().setRemoteAttachments(new ArrayList<MailAttacheEntry>());
	}

	@Override
	protected boolean isSendAllowed() {
		// Sending stays blocked until the linked message content has loaded.
		return mailMessageContent != null;
	}

	@Override
	void onMessageLoaded(GetMailMessageCommand cmd) {
		// On success, only EMPTY_CONTENT turns into CLOSED, so an OPENED, EDIT or DELETED state
		// survives a reload. On failure the state becomes EMPTY_CONTENT. The visibility is applied
		// before the base class handles the command.
		if (cmd.statusOK()) {
			if (state == ViewState.EMPTY_CONTENT) {
				state = ViewState.CLOSED;
			}
		} else {
			state = ViewState.EMPTY_CONTENT;
		}
		state.apply(this);
		super.onMessageLoaded(cmd);
	}

	private void setWebViewVisibility(int visibility) {
		// The reply buttons row is shown and hidden together with the WebView.
		webView.setVisibility(visibility);
		replyButtons.setVisibility(visibility);
	}

	ViewState getViewState() {
		return state;
	}

	/**
	 * Needs the views from createWebView, because apply changes their visibility.
	 */
	void setState(ViewState state) {
		storeState(state);
		this.state.apply(this);
	}

	@Override
	public View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.createWebView(inflater, container, savedInstanceState);
		webView = getMessageContainer().getWebView();
		replyButtons = rootView.findViewById(R.id.reply_buttons);
		webviewOpenButton = rootView.findViewById(R.id.webview_open_button);
		webviewOpenButton.setOnClickListener(expandQuoteListener);
		deleteButton = rootView.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(deleteQuoteListener);
		editButton = rootView.findViewById(R.id.edit_button);
		editButton.setOnClickListener(editQuoteListener);
		state = restoreState(savedInstanceState);
		state.apply(this);
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Uses the same key as onSaveInstanceState. It falls back to defaultState when there is no
	 * bundle or the key holds nothing.
	 */
	ViewState restoreState(Bundle bundle) {
		if (bundle != null && bundle.getSerializable("webview_state_argument") != null) {
			return (ViewState) bundle.getSerializable("webview_state_argument");
		}
		return defaultState();
	}

	/**
	 * Subclasses can override this to start in another state on a fresh screen.
	 */
	protected ViewState defaultState() {
		return ViewState.CLOSED;
	}

	protected View getEditButton() {
		return editButton;
	}

	protected View getDeleteButton() {
		return deleteButton;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("webview_state_argument", state);
		super.onSaveInstanceState(outState);
	}

	void storeState(ViewState state) {
		this.state = state;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.reply_header;
	}

	/**
	 * Runs each time a formatted body is shown. JavaScript is enabled so the page can reach the
	 * two bridges. Zoom works by gesture while the on-screen controls stay hidden. The
	 * mixed-content mode exists only from API 21, hence the version check.
	 */
	private void setupWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setInitialScale(1);
		webView.addJavascriptInterface(new MessageRenderJsBridge(this), "MessageRenderJsBridge");
		webView.addJavascriptInterface(new SubmitHandlerJsBridge(this, getContext().getApplicationContext()), "SubmitHandlerJsBridge");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(getMixedContentMode());
		}
		loadWebViewClient(webView, getLinkedMessage(), createContentListener());
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private int getMixedContentMode() {
		return getConfiguration().isWebViewMixedSourcesEnabled() ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW;
	}

	private Configuration getConfiguration() {
		return Locator.from(getContext()).locate(ConfigurationProvider2.class).getConfiguration();
	}

	/**
	 * The message the body is written from: its header and attachments are quoted in the body.
	 */
	protected MessageContent getMessageContent() {
		return getLinkedMessage();
	}

	protected LinkedMessageContent getLinkedMessage() {
		return mailMessageContent;
	}

	protected CompositeCommand.ContentListener createContentListener() {
		return new MessageContentListener(mailMessageContent);
	}

	@Override
	public void setContentHeight(final int contentHeight) {
		getMessageContainer().setContentHeight(contentHeight);
	}

	@Override
	public void onContentScrolled(int scrollY) {

	}

	@Override
	public void onFormSubmitPrevented() {
		showFormNotSupportedDialog();
	}

	@Override
	protected void fillFromMessage() {
		super.fillFromMessage();
		// The user's text starts empty. The quote is rendered with an empty body text and
		// attachment info from the header factory, then the quoted message's inline attachments go
		// into the editor.
		body = "";
		HtmlBodyFactory factory = getBodyFactory();
		loadBody(factory, HtmlBodyFactory.BodyText.from(""), HtmlBodyFactory.AttachInfo.from(factory.getHeaderFactory().createAttachInfo(getContext(), mailMessageContent)), getLinkedMessage());
		getAttachmentsEditor().setRemoteAttachments(getAttachments(Attach.Disposition.INLINE));
	}

	/**
	 * The body HTML is built on the calling thread; only the formatting step runs in the
	 * background task.
	 */
	protected void loadBody(HtmlBodyFactory factory, HtmlBodyFactory.BodyText bodyText, HtmlBodyFactory.AttachInfo attachInfo, MessageContent fromSource) {
		LoadFormattedBodyTask task = new LoadFormattedBodyTask(this);
		task.execute(factory.getBodyHtml(getContext(), bodyText, getCurrentLogin(), getLocale(), fromSource, attachInfo));
	}

	private void showFormattedResult(HtmlFormatter.FormatResult result) {
		setupWebView();
		String html = MessageRenderJsBridge.appendScripts(getContext(), result.getFormattedHtml());
		boolean isNullWebView = CommonDataManager.from(getContext()).getMailboxContext()
				.isFeatureSupported(MailFeature.NULL_WEBVIEW_BASE_URL);
		webView.loadDataWithBaseURL("https://" + getString(isNullWebView ? R.string.null_webview_base_host : R.string.webview_base_host), html, ContentType.TEXT_HTML.getMimeType(), "utf-8", null);
	}

	@Override
	protected void fillSendParams(final SendMessagePersistParamsImpl params) {
		super.fillSendParams(params);
		setInlineAttachesFlag(params);
		fillLinkedFields(params);
		if (getHeaderInfo() != null) {
			params.setTransactionCategory(getHeaderInfo().getMailCategory());
		}
	}

	private void setInlineAttachesFlag(final SendMessagePersistParamsImpl params) {
		params.setHasInlineAttaches(hasInlineAttaches());
	}

	/**
	 * Copies the quoted message's HTML and plain bodies, recipients, date, senders, subject and
	 * attachment metadata into the send parameters.
	 */
	private void fillLinkedFields(final SendMessagePersistParamsImpl params) {
		params.setLinkedHtmlBody(getLinkedMessage().getBodyHTML());
		params.setLinkedHtmlBodyPlain(getLinkedMessage().getBodyPlain());
		params.setLinkedCc(getLinkedMessage().getCC());
		params.setLinkedBcc(getLinkedMessage().getBcc());
		params.setLinkedDate(getLinkedMessage().getFullDate());
		params.setLinkedFromFull(getLinkedMessage().getFromFull());
		params.setLinkedFrom(getLinkedMessage().getFrom());
		params.setLinkedAttachMetadata(getLinkedAttachMetadata());
		params.setLinkedSubject(getLinkedMessage().getSubject());
		params.setLinkedTo(getLinkedMessage().getTo());
	}

	protected String getLinkedAttachMetadata() {
		return getBodyFactory().getAttachMetadata(getContext(), getMessageContent());
	}

	protected boolean hasInlineAttaches() {
		return mailMessageContent.hasInlineAttaches();
	}

	@Override
	public String getBodyHtml(HtmlBodyFactory.BodyText bodyText) {
		Context context = getContext().getApplicationContext();
		HtmlBodyFactory factory = getHtmlBodyFactory();
		HtmlBodyFactory.AttachInfo attachInfo = HtmlBodyFactory.AttachInfo.from(factory.getHeaderFactory().createAttachInfo(context, getMessageContent()));
		return factory.getBodyHtml(context, bodyText, getCurrentLogin(), getLocale(), getMessageContent(), attachInfo);
	}

	protected HtmlBodyFactory createDefaultBodyFactory() {
		return HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EDIT_DEFAULT;
	}

	@Override
	protected HtmlBodyFactory getHtmlBodyFactory() {
		return state.mHtmlBodyForState.getHtmlBody(this, super.getHtmlBodyFactory());
	}

	/**
	 * Subclasses may override this with a fixed factory, as ForwardMailFragment does.
	 */
	public HtmlBodyFactory getBodyFactory() {
		return createBodyFactory();
	}

	@NonNull
	protected abstract HtmlBodyFactory createBodyFactory();

	/**
	 * Whether the user writes in the body field above the quote.
	 */
	protected boolean isBodyEditable() {
		return false;
	}

	/**
	 * Joins the user's text, the quote header and the quoted text.
	 */
	protected String formatBody(String result, String header, String footer) {
		return result + header + footer;
	}

	/**
	 * The reply order: the user's text, three newlines, the header, two newlines, the quoted text
	 * (as ReplyMailFragment.buildReplyBody).
	 */
	protected String formatReplyBody(String result, String header, String footer) {
		return result + "\n\n\n" + header + "\n\n" + footer;
	}

	/**
	 * The "date, sender wrote:" line above the quoted body.
	 */
	protected String buildQuoteHeader(String time, String from, String body) {
		return getString(R.string.newmail_reply_header, time, from) + "\n\n" + body;
	}

	/**
	 * The forwarded-message line with the sender and date above the forwarded body.
	 */
	protected String buildForwardQuoteHeader(String time, String from, String body) {
		return getString(R.string.newmail_forward_header) + "\n"
				+ getString(R.string.newmail_header_from, from) + "\n"
				+ getString(R.string.newmail_header_date, time) + "\n\n" + body;
	}

	/**
	 * Static, so it holds the fragment only through AsyncTaskDetachable. In onPreExecute it
	 * registers itself with the fragment so it can be detached, and onDetach cancels it without
	 * interrupting the running work.
	 */
	private static class LoadFormattedBodyTask extends AsyncTaskDetachable<String, Void, HtmlFormatter.FormatResult, BaseNewMailFragment> {

		private static final long serialVersionUID = -6707855512385053854L;
		private final HtmlFormatter.FormatterParams mFormatterParams;

		public LoadFormattedBodyTask(BaseNewMailFragment fragment) {
			super(fragment);
			// The formatter parameters are built from the fragment's context at construction time,
			// on the calling thread.
			mFormatterParams = new HtmlFormatter.FormatterParams(fragment.getContext());
		}

		@Override
		protected void onPreExecute() {
			getFragment().addDetachableWithDetach(this, new SingleDetach.True());
		}

		@Override
		protected HtmlFormatter.FormatResult doInBackground(String... params) {
			HtmlFormatter formatter = new HtmlFormatter(mFormatterParams);
			// Only the first argument is formatted; loadBody passes exactly one HTML string.
			return formatter.format(params[0]);
		}

		@Override
		protected void onComplete(@NonNull BaseNewMailFragment reference, HtmlFormatter.FormatResult html) {
			reference.showFormattedResult(html);
		}

		@Override
		public void onDetach() {
			super.onDetach();
			cancel(false);
		}
	}

	/**
	 * Serializable because each ViewState constant holds one of these.
	 */
	private interface StateSwitcher extends Serializable {
		void switchToState(BaseNewMailFragment fragment);
	}

	private static class ClosedStateSwitch implements StateSwitcher {

		private static final long serialVersionUID = 4238063076994050984L;

		@Override
		public void switchToState(BaseNewMailFragment fragment) {
			fragment.webviewOpenButton.setVisibility(View.VISIBLE);
			fragment.webView.setVisibility(View.GONE);
			fragment.replyButtons.setVisibility(View.GONE);
		}
	}

	private static class OpenedStateSwitch implements StateSwitcher {

		private static final long serialVersionUID = 5458644702514818091L;

		@Override
		public void switchToState(BaseNewMailFragment fragment) {
			fragment.webviewOpenButton.setVisibility(View.GONE);
			fragment.webView.setVisibility(View.VISIBLE);
			fragment.replyButtons.setVisibility(View.VISIBLE);
		}
	}

	private static class HiddenStateSwitch implements StateSwitcher {

		private static final long serialVersionUID = 5985824331450371742L;

		@Override
		public void switchToState(BaseNewMailFragment fragment) {
			fragment.webviewOpenButton.setVisibility(View.GONE);
			fragment.webView.setVisibility(View.GONE);
			fragment.replyButtons.setVisibility(View.GONE);
		}
	}

	/**
	 * Shown after a failed load: the WebView stays visible while the expand button and reply
	 * buttons are hidden.
	 */
	private static class EmptyContentSwitch implements StateSwitcher {

		private static final long serialVersionUID = -3898896795104315197L;

		@Override
		public void switchToState(BaseNewMailFragment fragment) {
			fragment.webviewOpenButton.setVisibility(View.GONE);
			fragment.webView.setVisibility(View.VISIBLE);
			fragment.replyButtons.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses the body factory for a state. getHtmlBodyFactory passes the base class's factory in
	 * as defaultBody.
	 */
	private interface BodyForStateProvider extends Serializable {
		HtmlBodyFactory getHtmlBody(BaseNewMailFragment fragment, HtmlBodyFactory defaultBody);
	}

	private static class ExistingBodyState implements BodyForStateProvider {
		private static final long serialVersionUID = 869415015949140898L;

		@Override
		public HtmlBodyFactory getHtmlBody(BaseNewMailFragment fragment, HtmlBodyFactory defaultBody) {
			return fragment.getBodyFactory();
		}
	}

	private static class DeleteBodyState implements BodyForStateProvider {

		private static final long serialVersionUID = 3714199856963783992L;

		@Override
		public HtmlBodyFactory getHtmlBody(BaseNewMailFragment fragment, HtmlBodyFactory defaultBody) {
			return HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_DELETE;
		}
	}

	private static class EditBodyState implements BodyForStateProvider {

		private static final long serialVersionUID = -5992991940955848099L;

		@Override
		public HtmlBodyFactory getHtmlBody(BaseNewMailFragment fragment, HtmlBodyFactory defaultBody) {
			return fragment.createDefaultBodyFactory();
		}
	}

	// Visibility of the quoted message views and the body factory used in each state
	enum ViewState {
		/**
		 * DELETED and EDIT hide the same views but build different bodies; CLOSED, OPENED and
		 * EMPTY_CONTENT differ only in what is visible.
		 */
		CLOSED(new ClosedStateSwitch(), new ExistingBodyState()),
		OPENED(new OpenedStateSwitch(), new ExistingBodyState()),
		DELETED(new HiddenStateSwitch(), new DeleteBodyState()),
		EDIT(new HiddenStateSwitch(), new EditBodyState()),
		EMPTY_CONTENT(new EmptyContentSwitch(), new ExistingBodyState());

		private final StateSwitcher mSwitchToStateAction;
		private final BodyForStateProvider mHtmlBodyForState;

		ViewState(StateSwitcher switchToStateAction, BodyForStateProvider bodyForStateProvider) {
			this.mSwitchToStateAction = switchToStateAction;
			this.mHtmlBodyForState = bodyForStateProvider;
		}

		/**
		 * Changes only visibility. The body factory is read later, when getHtmlBodyFactory is
		 * called.
		 */
		void apply(BaseNewMailFragment fragment) {
			mSwitchToStateAction.switchToState(fragment);
		}
	}
}
