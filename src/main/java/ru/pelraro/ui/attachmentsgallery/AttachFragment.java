package ru.pelraro.ui.attachmentsgallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.network.connectionclass.ConnectionQuality;
import com.my.mail.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.AppComponent;
import ru.pelraro.ImageLoader;
import ru.pelraro.QualityCallableSelector;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.SaveSingleToCloudDialog;
import ru.pelraro.ctrl.dialogs.SaveToCloudDialog;
import ru.pelraro.fragments.PermissionAware;
import ru.pelraro.fragments.adapter.AttachmentViewBinder;
import ru.pelraro.fragments.adapter.FileTypeResolver;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.fragments.mailbox.PermissionCheckEvent;
import ru.pelraro.fragments.mailbox.SnackbarDispatcher;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.view.AnimatingView;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CancellableCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.attachments.MoveAttachCommand;
import ru.pelraro.mailbox.cmd.server.AttachmentsDownloadCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.FileType;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BackPressedHandler;
import ru.pelraro.ui.ImmerseHost;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.DeviceInfo2;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;
import ru.pelraro.util.immerse.ImmerseEffect;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ActivityUtils;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.utils.NetworkUtils;

@LogConfig(logLevel = Level.D, logTag = "AttachFragment")
public abstract class AttachFragment extends BaseMailboxFragment implements PermissionAware, PreviewHost, BackPressedHandler, ImmerseHost {
	private static final Log log = Log.getLog(AttachFragment.class);
	private static final long ANIMATION_DURATION = 200;
	@Nullable
	private PreviewHost.PreviewListener previewListener;
	private View unknownFileContainer;
	private View errorContainer;
	private View permissionDeniedContainer;
	private View unsupportedFormatMessage;
	private Button cancelButton;
	private Button openButton;
	private Button retryButton;
	private View unknownFileSize;
	private ProgressBar progressBar;
	private TextView progressMessage;
	private View.OnClickListener cancelListener;
	private AttachPagerAdapter.AttachHolder attachHolder;
	private String mailId;
	private String mailAccount;
	private String from;
	private AnimatingView animatingImageView;
	private RelativeLayout animatingImageViewLayout;
	private View whiteView;
	private RelativeLayout whiteViewLayout;
	private RelativeLayout fakeWindowBackground;
	private boolean animateOpen;
	private Rect startRect;
	private Rect endRect;
	private AnimatorSet openAnimator;
	private AnimatorSet closeAnimator;
	private ProgressInterpolator interpolator;
	private final ClickListener clickListener = new ClickListener();
	private AttachLoader loader;
	@Nullable
	private File downloadedFile;
	private boolean animating = false;
	private boolean restoredState = false;
	private boolean closing;
	private EnumSet<Permission> pendingPermissions = EnumSet.noneOf(Permission.class);
	@Nullable
	private AttachFragmentListener listener;

	public static AttachFragment newInstance(Bundle args) {
		// Arguments are required, since creation reads the attachment holder and mail ids from
		// them.
		if (args == null) {
			throw new IllegalArgumentException("Arguments not found");
		}
		AttachPagerAdapter.AttachHolder attachHolder = (AttachPagerAdapter.AttachHolder) args.getSerializable("attach_holder");
		boolean isImageFragmentNeeded = AttachmentHelper.isImage(attachHolder.getAttach());
		// Image attachments get the gallery host; all others get the document fragment.
		AttachFragment attachFragment = isImageFragmentNeeded ? new AttachmentsGalleryHost() : new AttachmentDocumentFragment();
		attachFragment.setArguments(args);
		return attachFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = ActivityUtils.findImplementation(activity, AttachFragmentListener.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		initLoader();
		attachHolder = (AttachPagerAdapter.AttachHolder) arguments.getSerializable("attach_holder");
		mailId = arguments.getString("mail_id");
		mailAccount = arguments.getString("mail_account");
		from = arguments.getString("from");
		// Checks write-storage access at creation; a denial is broadcast to every permission-aware
		// fragment in the manager.
		executeAccessEvent(new WriteStoragePermissionEvent(this));
		restoredState = savedInstanceState != null;
		// The open animation plays only on first creation, when a preview exists and this page is
		// the current one; restored or off-screen pages show content at once.
		animateOpen = !restoredState && getPreviewInfo() != null && isHolderCurrent();
		// A saved state carrying this flag ends the activity instead of rebuilding the page.
		// onSaveInstanceState writes the same key twice, so the closing value is the one that is
		// read here.
		if (savedInstanceState != null && savedInstanceState.getBoolean("need_show_error_area")) {
			getActivity().finish();
		}
	}

	@Override
	public void onDestroy() {
		attachHolder.clearFragment();
		super.onDestroy();
	}

	/**
	 * Picks when loading begins. On a good connection, devices with year class 2013 or older load
	 * only when the page becomes visible, newer ones load at creation; otherwise loading waits for
	 * visibility.
	 */
	private void initLoader() {
		Callable<Void> managed = new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				loader = DeviceInfo2.getYearClass() <= 2013
						? new VisibleAttachLoader(AttachFragment.this)
						: new CreateAttachLoader(AttachFragment.this);
				return null;
			}
		};
		new QualityCallableSelector.Builder<Void>(getContext()).setFallback(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				loader = new VisibleAttachLoader(AttachFragment.this);
				return null;
			}
		}).putCallable(ConnectionQuality.GOOD, managed).build().select();
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	protected boolean isHolderCurrent() {
		return attachHolder.isCurrent();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View root = inflater.inflate(getLayoutId(), container, false);
		bindViews(root);
		log.d("bitmap. onCreateView" + this);
		final View attachContainer = root.findViewById(R.id.attach_container);
		final MailImageLoader iloader = ImageLoader.from(getActivity()).getImageLoader(mailAccount);
		new AttachmentViewBinder(getActivity(), iloader).bind(attachContainer, getAttach());
		// Content is bound at once unless an animated open is wanted and the thumbnail is already
		// loaded; only then is there something to animate from.
		if (!animateOpen || !AttachmentViewBinder.isThumbnailLoaded(attachContainer, getAttach())) {
			notifyLoadStarted();
			initContent(savedInstanceState, root);
			updateOptionsMenu();
		} else {
			// With CreateAttachLoader the download starts here while the animation is set up; with
			// VisibleAttachLoader this does nothing.
			getLoader().onCreating();
			final View previewContainer = root.findViewById(R.id.preview_container);
			// Waits for the first pre-draw so the preview container is laid out and the screen
			// rects used by the animation are valid. The listener removes itself so it runs once.
			previewContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					previewContainer.getViewTreeObserver().removeOnPreDrawListener(this);
					openWithAnimation(root, savedInstanceState);
					return true;
				}
			});
		}
		return root;
	}

	private void notifyLoadStarted() {
		if (listener != null && isHolderCurrent()) {
			listener.applyImmerseEffect();
		}
	}

	private void openWithAnimation(View root, Bundle bundle) {
		// Non-image content, or content blocked by a missing permission, skips the animation and
		// is bound straight away.
		if (!isImageContent() || hasPermissionDenied()) {
			log.d("ImageFragment: bitmap. not measured");
			initContent(bundle, root);
		} else {
			log.d("ImageFragment: bitmap. measured");
			runOpenAnimation();
		}
	}

	protected void computeRects() {
		startRect = computeStartRect();
		endRect = computeEndRect();
	}

	private void prepareOpen() {
		computeRects();
		applyDrawable();
		applyLayoutParams(startRect);
		applyClipBounds();
	}

	protected void startOpenAnimation() {
		setWindowBackground(Color.TRANSPARENT);
		prepareOpen();
		getAnimatingView().setOnSizeChangedListener(new AnimatingView.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int width, int height, int newWidth, int newHeight) {
				onOpenAnimationUpdate();
			}
		});
	}

	@SuppressLint("NewApi")
	protected void applyClipBounds() {
		whiteViewLayout.setClipBounds(computeClipBounds());
	}

	protected Rect computeClipBounds() {
		Rect globalRect = new Rect();
		animatingImageViewLayout.getGlobalVisibleRect(globalRect);
		// The clip starts below the toolbar height, so the growing white view never draws over the
		// toolbar.
		int top = getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
		return new Rect(0, top, globalRect.right, globalRect.bottom);
	}


	private Rect computeStartRect() {
		int[] location = new int[2];
		animatingImageViewLayout.getLocationOnScreen(location);
		// Converts the preview's screen position into coordinates relative to the animating
		// layout: a preview at x=300 in a layout starting at x=20 gives left=280.
		int left = getPreviewInfo().startX - location[0];
		int top = getPreviewInfo().startY - location[1];

		return new Rect(left, top, getPreviewInfo().width + left, getPreviewInfo().height + top);
	}

	private int getBackgroundColor() {
		ColorDrawable background = (ColorDrawable) fakeWindowBackground.getBackground();
		// A white or missing background falls back to the subclass default, giving the close
		// animation a real colour to fade from.
		return background != null && background.getColor() != Color.WHITE ? background.getColor() : getDefaultBackgroundColor();
	}

	private void applyLayoutParams(Rect rect) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rect.right - rect.left, rect.bottom
				- rect.top);
		// Only left and top margins are set; the size alone fixes right and bottom inside the
		// RelativeLayout.
		params.setMargins(rect.left, rect.top, 0, 0);
		whiteView.setLayoutParams(params);
	}

	private void runOpenAnimation() {
		startOpenAnimation();
		openAnimator = new AnimatorSet();
		openAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled = false;
			@Override
			public void onAnimationEnd(Animator arg0) {
				log.d("bitmap. endAnim " + isAdded());
				animating = false;
				// Content is bound only when the animation finished normally and the fragment is
				// still added; a cancelled open leaves that to the close path.
				if (!cancelled && isAdded()) {
					onAnimEnd();
				}
				onAnimationFinished();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
				animating = false;
				onAnimationFinished();
			}
		});
		// The host activity must implement Animator.AnimatorListener, or this cast throws
		// ClassCastException.
		openAnimator.addListener((Animator.AnimatorListener) getActivity());
		openAnimator.playTogether(createOpenAnimators(startRect, endRect));
		interpolator = new ProgressInterpolator();
		openAnimator.setInterpolator(interpolator);
		openAnimator.setDuration(getAnimationDuration());
		openAnimator.start();
		animating = true;
		log.d("bitmap. startAnimation");
		onAnimationStarted();
	}

	private void onAnimationFinished() {
		if (getPreviewListener() != null) {
			getPreviewListener().onPreviewAnimationEnd();
		}
	}

	private void onAnimationStarted() {
		if (getPreviewListener() != null) {
			getPreviewListener().onPreviewAnimationStart();
		}
	}

	protected boolean isAnimating() {
		return animating;
	}

	protected long getAnimationDuration() {
		return ANIMATION_DURATION;
	}

	protected List<Animator> createOpenAnimators(Rect startRect, Rect endRect) {
		// The base open animation only fades the fake background from fully transparent white to
		// the default colour; subclasses add further animators.
		return Arrays.<Animator> asList(createBackgroundAnimator(Color.argb(0, 255, 255, 255), getDefaultBackgroundColor(), getAnimationDuration()));
	}

	protected ObjectAnimator createBackgroundAnimator(int from, int to, long duration) {
		final ObjectAnimator backgroundAnimator = ObjectAnimator.ofInt(fakeWindowBackground, "backgroundColor",
				new int[] {from, to});
		// Interpolating an int colour needs a colour evaluator; a plain int evaluator would blend
		// the packed ARGB value and give wrong colours.
		backgroundAnimator.setEvaluator(new ColorEvaluator());
		backgroundAnimator.setDuration(duration);
		return backgroundAnimator;
	}

	protected void bindViews(View rootView) {
		errorContainer = rootView.findViewById(R.id.error_loading_container);
		permissionDeniedContainer = rootView.findViewById(R.id.permission_denied_container);
		progressBar = (ProgressBar) rootView.findViewById(R.id.determinate_progress);
		progressMessage = (TextView) rootView.findViewById(R.id.progress_message);
		unknownFileContainer = rootView.findViewById(R.id.unknown_file_container);
		cancelButton = (Button) unknownFileContainer.findViewById(R.id.cancel_btn);
		retryButton = (Button) unknownFileContainer.findViewById(R.id.retry_loading_btn);
		openButton = (Button) unknownFileContainer.findViewById(R.id.open_btn);
		unsupportedFormatMessage = unknownFileContainer.findViewById(R.id.unsupported_file_format_message);
		unknownFileSize = unknownFileContainer.findViewById(R.id.unknown_file_size);
		whiteView = rootView.findViewById(R.id.white_view);
		fakeWindowBackground = (RelativeLayout) rootView.findViewById(R.id.fake_window_background);
		animatingImageView = (AnimatingView) rootView.findViewById(R.id.animating_image_view);
		animatingImageViewLayout = (RelativeLayout) rootView.findViewById(R.id.animating_image_view_layout);
		whiteViewLayout = (RelativeLayout) rootView.findViewById(R.id.white_view_layout);
	}

	protected void initContent(Bundle savedInstanceState, View rootView) {
		// The window turns black only for the current page or a restored one, so preloaded
		// neighbour pages leave the window background alone.
		if (isHolderCurrent() || savedInstanceState != null) {
			setWindowBackground(Color.BLACK);
		}
		bindFileInfo();
		bindAllButtons();
		// Restores the downloaded file before the views, because restoreViews decides what to show
		// from hasFile.
		restoreState(savedInstanceState);
		bindFileIcon(rootView);
		updateOptionsMenu();
	}

	protected void setWindowBackground(int color) {
		ColorDrawable backgroundDrawable = new ColorDrawable(color);
		getActivity().getWindow().getDecorView().setBackgroundDrawable(backgroundDrawable);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(getMenuId(), menu);
		inflater.inflate(R.menu.attachments_gallery_additional, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Actions that need the downloaded file are enabled only once a non-empty file exists; the
		// cloud and all-attachments actions are exempt from this.
		for (int i = 0; i < menu.size(); i++) {
			if (isShareableMenuItem(menu.getItem(i).getItemId())) {
				menu.getItem(i).setEnabled(hasFile());
			}
		}
		MenuItem saveToCloudMenuItem = menu.findItem(R.id.toolbar_action_save_to_cloud);
		if (saveToCloudMenuItem != null) {
			boolean isSupported = CommonDataManager.from(getActivity()).isFeatureSupported(MailFeature.SAVE_TO_CLOUD);
			if (!isSupported) {
				// Save to cloud is removed from the menu entirely when the account lacks that
				// feature.
				menu.removeItem(saveToCloudMenuItem.getItemId());
			}
		}
	}

	private static boolean isShareableMenuItem(int id) {
		List<Integer> list = Arrays.asList(R.id.toolbar_action_save_to_cloud, R.id.toolbar_action_share_all_attachments, R.id.toolbar_action_save_all_attachments);
		return !list.contains(id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.toolbar_action_open:
				executeAccessEvent(new OpenAttachWithChoiceEvent(this));
				return true;
			case R.id.toolbar_action_save_as:
				executeAccessEvent(new SaveAsAttachEvent(this));
				return true;
			case R.id.toolbar_action_save_attach:
				executeAccessEvent(AppComponent.from(getContext()).createSaveAttachEvent());
				return true;
			case R.id.toolbar_action_share:
				executeAccessEvent(new ShareAttachEvent(this));
				return true;
			case R.id.toolbar_action_save_to_cloud:
				saveToCloud();
				return true;
			default:
				super.onOptionsItemSelected(item);
				return false;
		}
	}

	@Analytics
	public void saveToCloud(){
		// Only a full Attach can be saved to the cloud; other attachment kinds get a message
		// instead.
		if (getAttach() instanceof Attach) {
			SaveToCloudDialog fragment = (SaveToCloudDialog) getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD");
			// Looks up the dialog by tag first, so a repeated tap does not add a second dialog.
			// State loss is allowed because the tap may come after state is saved.
			if (fragment == null) {
				fragment = SaveSingleToCloudDialog.newInstance((Attach) getAttach());
				fragment.setTargetWithCode(this, RequestCode.SAVE_TO_CLOUD);
				getFragmentManager().beginTransaction().add(fragment, "SAVE_ATTACH_TO_CLOUD").commitAllowingStateLoss();
			}
		} else {
			SnackbarFactory.from(getContext()).builder().message(R.string.save_to_cloud_unsupported_attachments_one).show();
		}
		//ANALYTICS
		ContextWrapper context;
		// Analytics are logged only while the fragment is added; otherwise an exempt context is
		// used and logging is skipped.
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new AnalyticsExempt();
		}
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("Action", String.valueOf("SaveToCloud"));
		if (!(context instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(context).logEvent("Message_Attach_Action", data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("need_show_error_area", isErrorShown());
		outState.putBoolean("loading_processed", isProgressVisible());
		outState.putSerializable("new_success_download_for_file_custom", downloadedFile);
		outState.putBoolean("need_show_error_area", closing);
	}

	@Analytics
	public void openFile(boolean chooser) {
		if (hasFile()) {
			Intent requestIntent = buildOpenIntent(downloadedFile);
			launchIntent(chooser ? Intent.createChooser(requestIntent, "Open") : requestIntent);
		} else {
			showFailure();
		}
		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new AnalyticsExempt();
		}
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("Action", String.valueOf("OpenExternal"));
		if (!(context instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(context).logEvent("Message_Attach_Action", data);
		}
	}

	@Analytics
	public void shareFile() {
		if (hasFile()) {
			Intent chooserIntent = Intent.createChooser(buildShareIntent(downloadedFile), "Share");
			launchIntent(chooserIntent);
		} else {
			showFailure();
		}
		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new AnalyticsExempt();
		}
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("Action", String.valueOf("Share"));
		if (!(context instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(context).logEvent("Message_Attach_Action", data);
		}
	}

	@Analytics
	public void saveFile(File dir) {
		if (hasFile()) {
			File dest = buildDestination(dir, getAttach());
			executeAccessEvent(new SaveAttachEvent(this, dir, downloadedFile, dest));
		} else {
			showFailure();
		}
		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new AnalyticsExempt();
		}
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("Action", String.valueOf("Save"));
		if (!(context instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(context).logEvent("Message_Attach_Action", data);
		}
	}

	@Analytics
	public void saveAs() {
		Intent intent = new Intent(getActivity(), MailFileBrowserActivity.class);
		intent.putExtra("extra_only_folder", true);
		startActivityForRequest(intent, RequestCode.SAVE_ATTACHMENT);
		getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new AnalyticsExempt();
		}
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("Action", String.valueOf("SaveAs"));
		if (!(context instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(context).logEvent("Message_Attach_Action", data);
		}
	}

	@Override
	public void onRequestResult(RequestCode code, int resultCode, Intent data) {
		super.onRequestResult(code, resultCode, data);
		switch (code) {
		case SAVE_ATTACHMENT: {
			if (resultCode == Activity.RESULT_OK) {
				String dir = data.getStringExtra("EXT_FOLDER_FOR_SAVE");
				log.d("Directory is '" + dir + "' to which downloaded attach will be saved");
				File saveTo = new File(dir);
				saveFile(saveTo);
			}
			break;
		}
		case SAVE_TO_CLOUD:
			if (resultCode == Activity.RESULT_CANCELED) {
				// The retry snackbar appears only when a cancelled cloud upload asks for it; a
				// null result intent counts as no retry.
				boolean needShowDialog = data != null && data.getBooleanExtra("retry", false);
				if (needShowDialog) {
					showRetrySnackbar();
				}
			}
			break;
		}
	}

	private void showRetrySnackbar() {
		SnackbarMessage message = new SnackbarMessage().setMessage(getString(R.string.save_to_cloud_unable_to_upload_one)).setAction(getString(R.string.retry), clickListener).setDuration(1500);
		if (getActivity() instanceof SnackbarHost) {
			((SnackbarHost) getActivity()).showSnackbar(message);
		} else {
			SnackbarDispatcher.from(this).showSnackbar(message);
		}
	}

	public boolean hasFile() {
		// A file counts as present only if it is set, exists and is larger than zero bytes.
		return downloadedFile != null && downloadedFile.exists() && downloadedFile.length() > 0;
	}

	public void onEmptyAction() {
	}

	public void updateOptionsMenu() {
		if (getActivity() != null) {
			setHasOptionsMenu(true);
		}
	}

	protected boolean hasErrorState(Bundle bundle) {
		return bundle != null && bundle.getBoolean("need_show_error_area", false);
	}

	protected boolean hasPermissionDenied() {
		return !pendingPermissions.isEmpty();
	}

	private boolean isProgressVisible() {
		return progressBar != null && progressBar.getVisibility() == View.VISIBLE;
	}

	protected AttachInformation getAttach() {
		return attachHolder.getAttach();
	}

	protected final View getUnknownFileContainer() {
		return unknownFileContainer;
	}

	protected final View getPermissionDeniedContainer() {
		return permissionDeniedContainer;
	}

	protected final ProgressBar getProgressBar() {
		return progressBar;
	}

	protected final TextView getProgressMessage() {
		return progressMessage;
	}

	protected final View getOpenButton() {
		return openButton;
	}

	protected final View getCancelButton() {
		return cancelButton;
	}

	protected final View getRetryButton() {
		return retryButton;
	}

	protected final View getUnsupportedFormatMessage() {
		return unsupportedFormatMessage;
	}

	protected final View getUnknownFileSize() {
		return unknownFileSize;
	}

	private void showPermissionDenied() {
		setVisibilityForAll(true, getUnknownFileContainer(), getPermissionDeniedContainer(), getUnknownFileSize());
		setViewsVisible(false, getErrorContainer(), getProgressBar(), getProgressMessage(), getOpenButton(), getCancelButton(), getUnsupportedFormatMessage());
	}

	protected final View getErrorContainer() {
		return errorContainer;
	}

	protected void onFileReady(File file) {
		setDownloadedFile(file);
		refreshOptionsMenu();
		onFileContentShown();
	}

	protected void refreshOptionsMenu() {
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	private void retryLoad() {
		showLoadingState();
		if (getAttach() != null) {
			getLoader().reload();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A grant for the load request notifies all permission-aware fragments; when the system
		// will no longer show the dialog, that case is handled separately.
		if (requestCode == RequestCode.LOAD_ATTACH_PERMISSION.id() && permissions.length == 1 && Permission.WRITE_EXTERNAL_STORAGE.isGranted(getContext())) {
			notifyFragmentsPermission(Permission.WRITE_EXTERNAL_STORAGE);
		} else if (Permission.WRITE_EXTERNAL_STORAGE.cannotBeRequested(getActivity())) {
			showPermissionError(Permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	private void notifyFragmentsPermission(Permission permission) {
		List<Fragment> fragments = getFragmentManager().getFragments();
		if (fragments != null) {
			// Iterates over a copy, since callbacks may add or remove fragments while the loop
			// runs.
			fragments = new ArrayList<Fragment>(fragments);
			for (Fragment fragment : fragments) {
				if (fragment instanceof PermissionAware) {
					if (permission.isGranted(getContext())) {
						((PermissionAware) fragment).onPermissionGranted(permission);
					} else {
						((PermissionAware) fragment).onPermissionDenied(permission);
					}
				}
			}
		}
	}

	@Override
	public void onPermissionDenied(Permission permission) {
		pendingPermissions.add(permission);
		// The denied state is recorded always but shown only when resumed; a later restore or page
		// show displays it.
		if (isResumed()) {
			showPermissionDenied();
		}
	}

	@Override
	public void onPermissionGranted(Permission permission) {
		// Any grant clears every pending permission and restarts the load.
		pendingPermissions.clear();
		setViewsVisible(false, getPermissionDeniedContainer());
		retryLoad();
		if (getListener() != null && getUserVisibleHint()) {
			getListener().applyImmerseEffect();
		}
	}

	private void restoreDownloadedFile(Bundle bundle) {
		if (bundle != null) {
			File download = (File) bundle.getSerializable("new_success_download_for_file_custom");
			if (download != null) {
				// A saved file that has since vanished or become empty is dropped, so the page
				// loads again instead of showing missing content.
				if (!download.exists() || download.length() <= 0) {
					download = null;
				}
				setDownloadedFile(download);
			}
		}

	}

	protected void restoreViews(Bundle bundle) {
		// Order matters: a valid file wins, then a permission denial, then loading, and the error
		// view shows last, only when the saved state flags an error.
		if (!hasErrorState(bundle) && hasFile()) {
			log.d("ImageFragment: bitmap. restore views. show content");
			onFileContentShown();
		} else if (hasPermissionDenied()) {
			log.d("ImageFragment: bitmap. restore views. show permission denied");
			showPermissionDenied();
		} else if (!hasErrorState(bundle)) {
			log.d("ImageFragment: bitmap. restore views. show loading");
			showLoadingState();
			getLoader().onCreating();
		} else {
			log.d("ImageFragment: bitmap. restore views. show error");
			showErrorState();
		}
	}

	private void bindCancelClick() {
		((Button) unknownFileContainer.findViewById(R.id.cancel_btn)).setOnClickListener(cancelListener);
	}

	private void bindRetryClick() {
		getRetryButton().setOnClickListener(new RetryClickListener());
	}

	private void bindOpenClick() {
		((Button) unknownFileContainer.findViewById(R.id.open_btn)).setOnClickListener(new OpenClickListener());
	}

	private void bindPermissionClick() {
		((Button) permissionDeniedContainer.findViewById(R.id.request_permission_btn)).setOnClickListener(new PermissionRequestListener());
	}

	private void setCancelCommand(CancellableCommand cancellableCommand) {
		cancelListener = new CancelClickListener(cancellableCommand);
	}

	protected void hideOpenButton() {
		updateUnsupportedState(false);
	}

	protected void updateUnsupportedState(boolean show) {
		boolean unsupported = false;
		// The unsupported message replaces the open button only when asked for and the format is
		// flagged unsupported; otherwise the open button shows.
		if (AttachmentHelper.isUnsupportedAttachFormat(getActivity(), getAttach()) && show) {
			unsupported = true;
		}
		setViewsVisible(!unsupported, getOpenButton());
		setViewsVisible(unsupported, getUnsupportedFormatMessage());
	}

	private boolean isErrorShown() {
		return errorContainer.getVisibility() == View.VISIBLE;
	}

	protected abstract int getLayoutId();

	protected abstract Rect computeEndRect();

	protected abstract Drawable getPlaceholderDrawable();

	protected abstract void onRectChanged(Rect rect);

	protected abstract void onFileContentShown();

	protected abstract void showErrorState();

	protected abstract void showLoadingState();

	protected abstract boolean isImageContent();

	protected abstract int getDefaultBackgroundColor();

	protected AttachLoader getLoader() {
		return loader;
	}

	@Keep
	private String getContentType() {
		return getAttach().getContentType();
	}

	private void bindFileIcon(View rootView) {
		final ImageView cloudView = (ImageView) rootView.findViewById(R.id.unknown_file_attachlink_icon);
		boolean attachCatalog = AttachmentHelper.isAttachLink(getAttach()) || AttachmentHelper.isCloudAttach(getAttach());
		setViewsVisible(attachCatalog, cloudView);
	}

	private void bindFileInfo() {
		String fileSize = FileUtils.formatSize(getAttach().getFileSizeInBytes());
		TextView tvFileName = (TextView) unknownFileContainer.findViewById(R.id.unknown_file_title);
		TextView tvFileSize = (TextView) unknownFileContainer.findViewById(R.id.unknown_file_size);
		tvFileName.setText(getAttach().getFullName());
		tvFileSize.setText(fileSize);

		FileTypeResolver fileTypeResolver = new FileTypeResolver();
		FileType fileType = (FileType) fileTypeResolver.resolve(AttachmentHelper.getExtension(getAttach()), getActivity());
		RelativeLayout relativeLayout = (RelativeLayout) unknownFileContainer.findViewById(R.id.unknown_file_icon_container);
		relativeLayout.setBackgroundResource(fileType.getBackground());
		ImageView attachIcon = (ImageView) unknownFileContainer.findViewById(R.id.attachment_attach_icon);
		TextView attachExtension = (TextView) unknownFileContainer.findViewById(R.id.attachment_attach_extension);
		// A resource id of 0 means no icon for this type, so the extension text is shown in its
		// place.
		if (fileType.getRes() == 0) {
			attachIcon.setVisibility(View.INVISIBLE);
			attachExtension.setVisibility(View.VISIBLE);
			attachExtension.setText(AttachmentViewBinder.getDisplayExtension(getAttach()));
		} else {
			attachIcon.setVisibility(View.VISIBLE);
			attachExtension.setVisibility(View.INVISIBLE);
			attachIcon.setImageResource(fileType.getRes());
			if (FileTypeResolver.shouldRemoveTopMargin(AttachmentHelper.getExtension(getAttach()), getActivity())) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) attachIcon.getLayoutParams();
				layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.bottomMargin);
				attachIcon.setLayoutParams(layoutParams);
			}
		}
	}

	private void bindAllButtons() {
		bindRetryClick();
		bindOpenClick();
		bindCancelClick();
		bindPermissionClick();
	}

	private void restoreState(Bundle savedInstanceState) {
		restoreDownloadedFile(savedInstanceState);
		restoreViews(savedInstanceState);
	}

	private void finishAsDeleted() {
		Intent data = new Intent().putExtra("mail_deleted", true);
		getActivity().setResult(Activity.RESULT_CANCELED, data);
		getActivity().finish();
	}

	private void onLoadFailed() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				// Without a network a no-network message is shown as well; the error state appears
				// in either case.
				showRestoreInternetError((SnackbarHost) null);
			}
			showFailure();
		}
	}

	private void showFailure() {
		refreshOptionsMenu();
		showErrorState();
	}

	private void onFilesLoaded(Map<String, File> bundle) {
		// Results are keyed by attachment URI; a missing or vanished file counts as a failed load.
		File file = bundle.get(attachHolder.getAttach().getUri());
		if (file != null && file.exists()) {
			// When the heap is above 90% of its maximum, the image memory cache is cleared before
			// the new file is shown.
			if (isMemoryLow(0.9)) {
				ImageLoader.from(getContext()).clearMemoryCache();
			}
			onFileReady(file);
		} else {
			onLoadFailed();
		}
	}

	private boolean isMemoryLow(double percent) {
		long maxMemory = Runtime.getRuntime().maxMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();
		return ((totalMemory) > (maxMemory * percent));
	}

	private void updateProgress(long downloadedBytes, long totalBytes) {
		// A total of zero would divide by zero, so no progress is shown until the size is known.
		if (progressBar == null || totalBytes == 0) {
			return;
		}
		String progressText = String.format("%s / %s", FileUtils.formatSize(getActivity(), downloadedBytes), FileUtils.formatSize(getActivity(), totalBytes));
		progressMessage.setText(progressText);
		if (totalBytes > 0) {
			// Multiplies before dividing so integer maths keeps precision: 512 of 2048 bytes gives
			// 512 * 100 / 2048 = 25.
			int percents = (int) (downloadedBytes * 100 / totalBytes);
			progressBar.setProgress(percents);
		}
	}

	private void onCommandReady(CancellableCommand command) {
		// The cancel button is tied to the command only while no file exists; an already loaded
		// page stays as it is.
		if (!hasFile()) {
			bindCancelCommand(command);
		}
		refreshOptionsMenu();
	}

	private void setDownloadedFile(File file) {
		downloadedFile = file;
	}

	private void bindCancelCommand(CancellableCommand command) {
		((Button) unknownFileContainer.findViewById(R.id.cancel_btn)).setOnClickListener(new CancelClickListener(command));
		showLoadingState();
	}

	private void launchIntent(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ErrorNotifier.from(getContext()).builder().message(R.string.application_unavailable_to_open_this_file).show();
			updateUnsupportedState(true);
		} catch (SecurityException e) {
			ErrorNotifier.from(getContext()).builder().message(R.string.application_unavailable_to_open_this_file).show();
		}
	}

	protected ObjectAnimator createBoundsAnimator(Drawable drawable, Rect startRect, Rect endRect, long duration) {
		final ObjectAnimator animator = ObjectAnimator.ofObject(drawable, new BoundsProperty(), new RectEvaluator(),
				new Rect[] {startRect, endRect});
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.setDuration(duration);
		return animator;
	}

	@Override
	public boolean onBackPressed() {
		AttachFragmentListener attachListener = getListener();
		// When no child is active, exit controls are shown first and the close or finish step is
		// delayed so they can appear before the screen leaves.
		boolean later = false;
		if (attachListener != null) {
			if (!attachListener.isImmerseActive()) {
				later = true;
				prepareExit();
			}
		}
		// With a preview to animate from, back press plays the close animation and lets its end
		// listener finish the activity; otherwise the activity finishes directly.
		if (shouldAnimateOpen()) {
			postAction(later, new StartCloseAction());
		} else {
			postAction(later, new FinishAction());
		}
		return true;
	}

	/**
	 * Runs the action now, or after 150 ms through a weak wrapper, so a pending back press neither
	 * keeps a destroyed fragment alive nor runs against one that is no longer added.
	 */
	private void postAction(boolean postDelayed, ActionCallback<AttachFragment> action) {
		if (postDelayed) {
			new Handler().postDelayed(new ActionWeakWrapper<AttachFragment>(this, action), 150);
		} else {
			action.invoke(this);
		}
	}

	protected void prepareExit() {
		updateOptionsMenu();
		AttachFragmentListener attachListener = getListener();
		if (attachListener != null && attachListener.getImmerseEffect() != null) {
			attachListener.getImmerseEffect().setControlsVisible(true);
		}
	}

	/**
	 * Marks the fragment as closing, so onPageShown stops refreshing the options menu once the
	 * close has begun.
	 */
	protected void startCloseAnimation() {
		closing = true;
		// The close animator is built only once, so repeated back presses do not stack animations
		// or call finish twice.
		if (closeAnimator == null) {
			// hack which allows setViewsVisible to operate
			// with close anim as with open
			animateOpen = true;
			// Without a running open animator this lays out the white view at the start rect and
			// reports the end rect, so the close has correct geometry to run from.
			prepareOpenAnimation();
			// hiding toolbar controls
			if (isAdded()) {
				((AttachmentGalleryActivity) getActivity()).hideControls();
			}

			closeAnimator = new AnimatorSet();
			closeAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (isAdded()) {
						getActivity().finish();
					}
				}
			});
			closeAnimator.addListener((Animator.AnimatorListener) getActivity());
			closeAnimator.playTogether(createCloseAnimators(startRect, endRect));
			closeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			closeAnimator.setDuration(getCloseDuration());
			closeAnimator.start();
		}
		// The open animator is cancelled after the close starts; its cancel path skips onAnimEnd,
		// so content is not initialised during the close.
		if (openAnimator != null) {
			openAnimator.cancel();
			openAnimator = null;
		}
	}

	/**
	 * Progress of the open animation from 0 to 1 as last seen by its interpolator, or 1 when no
	 * open animation ran.
	 */
	protected float getAnimationScale() {
		return interpolator == null ? 1 : interpolator.getProgress();
	}

	protected void prepareOpenAnimation() {
		setWindowBackground(Color.TRANSPARENT);
		if (openAnimator == null) {
			prepareOpen();
			onRectChanged(endRect);
		}
	}

	@Nullable
	public PreviewHost.PreviewListener getPreviewListener() {
		return previewListener;
	}

	@Override
	public void setPreviewListener(PreviewHost.PreviewListener previewListener) {
		this.previewListener = previewListener;
	}

	protected void setViewsVisible(boolean visible, View... views) {
		// Once a close animation exists, requests to show views are ignored so nothing reappears
		// while the screen animates away; hiding still applies.
		if (views == null || views.length <= 0 || (closeAnimator != null && visible)) {
			return;
		}
		for (final View view : views) {
			if (view == null) {
				continue;
			}
			// During an animated open or close, views that become visible fade in instead of
			// appearing at once; views already visible are left alone.
			if (visible && animateOpen) {
				if (view.getVisibility() != View.VISIBLE) {
					fadeIn(view);
				}
			} else {
				// Hidden views use INVISIBLE rather than GONE, so they keep their space and the
				// layout does not shift.
				view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	/**
	 * Unlike setViewsVisible, this sets visibility directly, with no fade and no close-animation
	 * guard.
	 */
	protected void setVisibilityForAll(boolean visible, View... views) {
		for(View view : views){
			if (view != null) {
				view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	protected void fadeOut(final View view) {
		view.setAlpha(1.0f);
		ViewPropertyAnimator viewPropertyAnimator = view.animate().alpha(0.0f);
		viewPropertyAnimator.setDuration(ANIMATION_DURATION);
		viewPropertyAnimator.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				log.d("View.GONE onAnimationEnd   " + view.getId());
				view.setVisibility(View.INVISIBLE);
			}
		});
		viewPropertyAnimator.start();
	}

	private void fadeIn(final View view) {
		view.setVisibility(View.VISIBLE);
		view.setAlpha(0.0f);
		ViewPropertyAnimator viewPropertyAnimator = view.animate().alpha(1.0f);
		viewPropertyAnimator.setDuration(ANIMATION_DURATION);
		viewPropertyAnimator.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				log.d("View.VISIBLE onAnimationEnd " + view.getId());

			}
		});
		viewPropertyAnimator.start();
	}

	private static File buildDestination(File dir, AttachInformation attach) {
		// The name is made file-system safe before it is joined to the chosen folder.
		return new File(dir, FileUtils.toSafeFileName(attach.getFullName()));
	}

	@Analytics
	private Intent buildShareIntent(@NonNull File file) {
		Intent intent = new AttachIntentFactory(getContext()).createShareIntent(file);
		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new AnalyticsExempt();
		}
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		if (!(context instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(context).logEvent("Sharing_Provider_Action", data);
		}
		return intent;
	}

	private Intent buildOpenIntent(@NonNull File file) {
		String contentType = FileUtils.getMimeType(file, false, null);
		return new AttachIntentFactory(getContext(), contentType).createOpenIntent(file);
	}

	public void onPageShown() {
		// The menu is not rebuilt while an open animation or a close is in progress.
		if (!animateOpen && !closing) {
			updateOptionsMenu();
		}
		if (hasPermissionDenied() && isResumed()) {
			prepareExit();
		}
		updateTitle();
		// Only a visible page starts a VisibleAttachLoader, and it retries a load that was blocked
		// by permissions granted since.
		if (isVisible()) {
			getLoader().onVisible();
			if (arePermissionsGranted()) {
				pendingPermissions.clear();
				retryLoad();
			}
		}
	}

	private void updateTitle() {
		if (attachHolder != null && getActivity() != null && TextUtils.isEmpty(getActivity().getTitle())) {
			getActivity().setTitle(attachHolder.getAttach().getFullName());
		}
	}

	private boolean arePermissionsGranted() {
		// True only when some permission is pending and all of them are now granted; an empty set
		// gives false.
		return hasPermissionDenied() && IterableUtils.matchesAll(pendingPermissions, new Predicate<Permission>() {
			@Override
			public boolean evaluate(Permission permission) {
				return permission.isGranted(getContext());
			}
		});
	}

	@Override
	public ImmerseEffect getImmerseEffect() {
		return ImmerseEffect.createDefault();
	}

	@Nullable
	public AttachFragmentListener getListener() {
		return listener;
	}

	private static class WriteStoragePermissionEvent extends PermissionCheckEvent<AttachFragment> {
		protected WriteStoragePermissionEvent(AttachFragment fragment) {
			super(fragment);
		}

		@Override
		public void onPermissionDenied(AccessCallBack callBack, List<Permission> deniedPermissions) {
			AttachFragment fragment = getFragment();
			if (fragment != null) {
				fragment.notifyFragmentsPermission(Permission.WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	protected static class OpenAttachWithChoiceEvent extends PermissionCheckEvent<AttachFragment> {
		private static final long serialVersionUID = 4794063828358700142L;

		protected OpenAttachWithChoiceEvent(AttachFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			super.access(holder);
			getFragmentOrThrow().openFile(true);
			onEventComplete();
		}
	}

	public static class SaveAsAttachEvent extends PermissionCheckEvent<AttachFragment> {
		private static final long serialVersionUID = -1424307030847684984L;

		public SaveAsAttachEvent(AttachFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			super.access(holder);
			getFragmentOrThrow().saveAs();
			onEventComplete();
		}
	}

	public static class ShareAttachEvent extends PermissionCheckEvent<AttachFragment> {
		private static final long serialVersionUID = -7996211981407718899L;

		public ShareAttachEvent(AttachFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			super.access(holder);
			getFragmentOrThrow().shareFile();
			onEventComplete();
		}
	}

	public static class OpenAttachEvent extends PermissionCheckEvent<AttachFragment> {
		private static final long serialVersionUID = 3188967210413881025L;

		public OpenAttachEvent(AttachFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			super.access(holder);
			getFragmentOrThrow().openFile(false);
			onEventComplete();
		}
	}

	private static class CreateAttachLoader extends AttachLoader {
		public CreateAttachLoader(AttachFragment fragment) {
			super(fragment);
		}

		@Override
		public void onCreating() {
			log.d("Loading attach onCreating" + getFragment().getAttach().getFullName());
			startLoad();
		}

		@Override
		public void onVisible() {
			// no-op
		}
	}

	private static class VisibleAttachLoader extends AttachLoader {
		public VisibleAttachLoader(AttachFragment fragment) {
			super(fragment);
		}

		@Override
		public void onCreating() {
			// no-op
		}

		@Override
		public void onVisible() {
			log.d("Loading attach onVisibleState " + getFragment().getAttach().getFullName());
			startLoad();
		}
	}

	protected abstract static class AttachLoader {
		private AttachFragment fragment;
		protected boolean started = false;

		public AttachLoader(AttachFragment fragment) {
			this.fragment = fragment;
		}

		public void reload() {
			// Clearing the flag forces a new load even after one already started.
			started = false;
			startLoad();
		}

		protected void startLoad() {
			// The started flag blocks duplicate loads; it stays false if no command was created,
			// so a later call tries again.
			if (!started) {
				AttachLoadEvent loadEvent = new AttachLoadEvent(getFragment(), getFragment().mailId, getFragment().getAttach(), getFragment().from);
				getFragment().executeAccessEvent(loadEvent);
				started = loadEvent.isCommandCreated();
			}
		}

		protected AttachFragment getFragment() {
			return fragment;
		}

		public abstract void onCreating();

		public abstract void onVisible();
	}

	private static class AttachLoadEvent extends WriteStoragePermissionEvent {
		private static final long serialVersionUID = 939329304102791265L;
		/**
		 * The command is transient, so after this event is restored the cancel binding comes only
		 * from a fresh command.
		 */
		private transient CancellableCommand command;
		private Boolean mIsCommandCreated;
		private final AttachInformation mAttach;
		private final String mMailId;
		private final String mFrom;
		private final ProgressHandler mProgressHandler;

		protected AttachLoadEvent(AttachFragment fragment, String mailId, AttachInformation attach, String from) {
			super(fragment);
			mAttach = attach;
			mMailId = mailId;
			mFrom = from;
			mProgressHandler = new ProgressHandler(fragment);
		}

		@Override
		public boolean onCancelled() {
			// Returning false means cancelling this event is not treated as handled.
			return false;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			super.access(holder);
			command = loadAttach(holder, getDataManagerOrThrow());
			attachCommandTo(getFragmentOrThrow());
			getFragmentOrThrow().onCommandReady(command);
		}

		@Override
		public void onComplete(@NonNull AttachFragment fragment, Command command) {
			Object result = command.getResult();
			if (CommandStatusUtils.statusOK(result)) {
				final CommandStatus.OK<Map<String, File>> bundle = (CommandStatus.OK<Map<String, File>>) result;
				fragment.onFilesLoaded(bundle.getData());
			} else if (result instanceof MailCommandStatus.ERROR_ATTACH_NOT_FOUND) {
				fragment.finishAsDeleted();
			} else {
				fragment.onLoadFailed();
			}
		}

		@Override
		public void onDetach() {
			super.onDetach();
			mProgressHandler.onDetach();
		}

		@Override
		public void onAttach(AttachFragment attached) {
			super.onAttach(attached);
			mProgressHandler.onAttach(attached);
			// On reattach the progress target and the cancel command move to the new fragment
			// instance.
			attachCommandTo(attached);
		}

		private CancellableCommand loadAttach(AccessCallBackHolder holder, CommonDataManager dataManager) throws AccessibilityException {

			final CancellableCommand cmd = dataManager.loadAttaches(holder, Collections.singletonList(mAttach), mFrom, mMailId, null, mProgressHandler, this);
			setCommandCreated(true);
			return cmd;
		}

		private boolean isCommandCreated() {
			return mIsCommandCreated != null && mIsCommandCreated;
		}

		private void setCommandCreated(boolean isCommandCreated) {
			this.mIsCommandCreated = isCommandCreated;
		}

		private void attachCommandTo(AttachFragment fragment) {
			if (isCommandCreated()) {
				fragment.setCancelCommand(command);
			}
		}
	}

	private static class LoadAttachCommand extends BaseCommand {

		public LoadAttachCommand(MoveAttachCommand command) {
			super(command.getContext(), null, MoveAttachCommand.class);
			addCommand(command);
		}

		@Nullable
		@Override
		protected <T> T onExecuteCommand(Command<?, T> execution, CommandContext context) {
			// Stores the child command's result as this command's own, so onComplete reads the
			// move result.
			Object result = super.onExecuteCommand(execution, context);
			setResult(result);
			return (T) result;
		}
	}

	@LogConfig(logLevel = Level.D, logTag = "ProgressHandler")
	private static class ProgressHandler extends ProgressDetachable<AttachFragment, AttachmentsDownloadCommand.LoadAttachesCallback> {

		private static final long serialVersionUID = 6840020622746984536L;
		private final static transient Log log = Log.getLog(ProgressHandler.class);

		public ProgressHandler(AttachFragment fragment) {
			super(fragment);
		}

		@Override
		protected void onProgressUpdate(AttachmentsDownloadCommand.LoadAttachesCallback progress) {
			getProgressTarget().updateProgress(progress.getLoadedBytes(), progress.getTotalBytes());
		}
	}

	private static class SaveAttachEvent extends PermissionCheckEvent<AttachFragment> {
		private static final long serialVersionUID = -3213112158164842131L;

		private final File mTargetDir;
		private final File mSource;
		private final File mDest;

		SaveAttachEvent(AttachFragment fragment, File dir, File source, File dest) {
			super(fragment);
			mTargetDir = dir;
			mSource = source;
			mDest = dest;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			super.access(holder);
			final Context context = getFragmentOrThrow().getActivity().getApplicationContext();
			getDataManagerOrThrow().submitRequest(buildCommand(context), this);
			onEventComplete();
		}

		@Override
		public void onComplete(@NonNull AttachFragment fragment, Command command) {
			super.onComplete(fragment, command);
			final CommandStatus<File> result = (CommandStatus<File>) command.getResult();
			showResult(result);
		}

		private Command<?, ?> buildCommand(Context context) {
			// The move takes the destination name and parent folder separately, with the
			// downloaded file as source.
			MoveAttachCommand.MoveParams params = new MoveAttachCommand.MoveParams(mDest.getName(), mDest.getParentFile().getAbsolutePath(), mSource);
			final MoveAttachCommand moveAttachCommand = new MoveAttachCommand(context, params);
			return new LoadAttachCommand(moveAttachCommand);
		}

		private void showResult(CommandStatus<File> result) {
			final Fragment fragment = getFragment();
			if (fragment != null && fragment.isAdded()) {
				final boolean isResultOk = CommandStatusUtils.statusOK(result);
				// On success the message shows the saved file's path; on failure it shows the
				// target folder.
				String text = fragment.getString(isResultOk ? R.string.file_saved_in_folder : R.string.error_file_loading,
						isResultOk ? result.getData().getAbsolutePath() : mTargetDir.getAbsolutePath());
				final FragmentActivity activity = fragment.getActivity();
				SnackbarFactory.from(activity).builder().host(activity instanceof SnackbarHost ? ((SnackbarHost) activity) : null).message(text).withLongDuration().show();
			}
		}
	}

	private class CancelClickListener implements View.OnClickListener {
		private final CancellableCommand command;

		public CancelClickListener(CancellableCommand command) {
			this.command = command;
		}

		@Override
		public void onClick(View v) {
			// Shows the error state before cancelling, so the page leaves loading at once.
			showErrorState();
			command.cancel();
		}
	}

	private class OpenClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			executeAccessEvent(new OpenAttachEvent(AttachFragment.this));
		}
	}

	private class RetryClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			retryLoad();
		}
	}

	private class PermissionRequestListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Requests only the permissions still pending; with none pending the tap does nothing.
			if (!pendingPermissions.isEmpty()) {
				requestPermissions2(new ArrayList<Permission>(pendingPermissions), RequestCode.LOAD_ATTACH_PERMISSION);
			}
		}
	}

	public interface AttachFragmentListener {
		@Nullable
		ImmerseEffect getImmerseEffect();

		boolean isImmerseActive();

		void applyImmerseEffect();
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			saveToCloud();
		}
	}

	public AnimatingView getAnimatingView() {
		return animatingImageView;
	}

	public RelativeLayout getImageLayout() {
		return animatingImageViewLayout;
	}

	public RelativeLayout getBackgroundView() {
		return fakeWindowBackground;
	}

	protected void onOpenAnimationUpdate() {
		computeRects();
		onRectChanged(endRect);
	}

	private static class BoundsProperty extends Property<Drawable, Rect> {

		public BoundsProperty() {
			super(Rect.class, "bounds");
		}

		public Rect getBounds(Drawable d) {
			return d.getBounds();
		}

		public void setBounds(Drawable d, Rect bounds) {
			d.setBounds(bounds);
			// Changing bounds alone may not redraw, so the drawable is invalidated on each frame.
			d.invalidateSelf();
		}

		@Override
		public Rect get(Drawable d) {
			return getBounds(d);
		}

		@Override
		public void set(Drawable d, Rect value) {
			setBounds(d, value);
		}
	}

	/**
	 * Linear interpolator that records the last input fraction, letting the close duration mirror
	 * how far the open got.
	 */
	private static class ProgressInterpolator extends LinearInterpolator {
		private float progress;

		@Override
		public float getInterpolation(float input) {
			progress = input;
			return super.getInterpolation(input);
		}

		public float getProgress() {
			return progress;
		}
	}

	protected static class RectEvaluator implements TypeEvaluator<Rect> {

		@Override
		public Rect evaluate(float interpolatedFraction, Rect startRect, Rect endRect) {
			return interpolate(interpolatedFraction, startRect, endRect);
		}

		/**
		 * Linear blend of each edge, rounded: left 0 to 100 at t=0.25 gives 25.
		 */
		public Rect interpolate(float t, Rect startRect, Rect endRect) {
			int left = (int) Math.round(startRect.left + (endRect.left - startRect.left) * t);
			int top = (int) Math.round(startRect.top + (endRect.top - startRect.top) * t);
			int right = (int) Math.round(startRect.right + (endRect.right - startRect.right) * t);
			int bottom = (int) Math.round(startRect.bottom + (endRect.bottom - startRect.bottom) * t);

			return new Rect(left, top, right, bottom);
		}
	}

	protected List<Animator> createCloseAnimators(Rect startRect, Rect endRect) {
		return Arrays.<Animator> asList(
				createBackgroundAnimator(getBackgroundColor(), Color.argb(0, 255, 255, 255), getCloseDuration()));
	}

	/**
	 * The close lasts as long as the open has run: cancelled at 40% progress gives 200 * 0.4 = 80
	 * ms; with no open animation the scale is 1 and it lasts the full 200 ms.
	 */
	protected long getCloseDuration() {
		return (long) (ANIMATION_DURATION * getAnimationScale());
	}

	protected void onAnimEnd() {
		log.d("bitmap. onAnimEnd");
		// Content is bound without a saved state, since this runs only after a fresh open
		// animation.
		initContent(null, getView());
		animateOpen = false;
	}

	protected AttachmentGalleryActivity.PreviewInfo getPreviewInfo() {
		return attachHolder.getPreviewInfo();
	}

	public boolean shouldAnimateOpen() {
		// No animated close after a restore, without a preview, or while permissions are pending.
		return getPreviewInfo() != null && !restoredState && pendingPermissions.isEmpty();
	}

	protected void applyDrawable() {
		animatingImageView.setAnimatedDrawable(getPlaceholderDrawable());
	}

	private interface ActionCallback<T> {
		void invoke(@NonNull T fragment);
	}

	private static class StartCloseAction implements ActionCallback<AttachFragment> {
		@Override
		public void invoke(@NonNull AttachFragment fragment) {
			fragment.startCloseAnimation();
		}
	}

	private static class FinishAction implements ActionCallback<AttachFragment> {
		@Override
		public void invoke(@NonNull AttachFragment fragment) {
			fragment.getActivity().finish();
		}
	}

	abstract int getMenuId();

	private static class ActionWeakWrapper<T extends Fragment> implements Runnable {
		private final WeakReference<T> mReference;
		private final ActionCallback<T> mAction;

		private ActionWeakWrapper(T reference, ActionCallback<T> action) {
			mReference = new WeakReference<T>(reference);
			mAction = action;
		}

		@Override
		public void run() {
			T fragment = mReference.get();
			// Runs the action only if the fragment still exists and is added when the delay ends.
			if (fragment != null && fragment.isAdded()) {
				mAction.invoke(fragment);
			}
		}
	}
}
