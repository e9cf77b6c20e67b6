/*
 * Screen that pages through a message's attachments. It reads the attachment count, start
 * position, folder id and the holder for the tapped attachment from the intent extras, and builds
 * one holder per page from them. It keeps the toolbar title and analytics in step with the
 * selected page. It takes the immersive-mode effect from the current page's fragment and binds it
 * to a shared controller and the coordinator layout. The current holder, the current position and
 * the effect are saved to the Bundle so that a recreated screen can rebuild the same page and
 * immersion state. On every resume it checks access to the folder and finishes the screen if
 * access is denied.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.animation.Animator;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.SnackbarDispatcher;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.ui.BackPressedHandler;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ImmerseHost;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.immerse.ImmerseController;
import ru.pelraro.util.immerse.ImmerseEffect;
import ru.pelraro.util.log.Log;

public class AttachmentGalleryActivity extends BaseMailActivity implements Animator.AnimatorListener, ViewPager.OnPageChangeListener, SnackbarHost, AttachFragment.AttachFragmentListener, ImmerseEffect.Listener
{

	private static final Log LOG = Log.getLog(AttachmentGalleryActivity.class);

	private ImmerseController immerseController;
	/**
	 * Fallback immersion state, used when no effect is set yet. It is also seeded from a restored
	 * effect in restoreState.
	 */
	private boolean immerseActive = false;
	@Nullable
	private ImmerseEffect immerseEffect;
	private AttachmentPager pager;
	private View coordinatorLayout;
	/**
	 * True only when the screen is created without saved state. It is passed to
	 * enterImmerse/exitImmerse when an effect is installed.
	 */
	private boolean firstCreate;
	private List<AbstractAttachHolder> attachHolders = new ArrayList<>();
	private AbstractAttachHolder currentAttachHolder;
	/**
	 * Stays -1 until onCreate reads it from the saved state or the extras. createHolderList uses
	 * it to place the restored holder.
	 */
	private int visiblePosition = -1;
	/**
	 * Updated by onPageScrollStateChanged. onBackPressed ignores presses while this is not idle.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity");
		supportRequestWindowFeature(256);
		supportRequestWindowFeature(65536);
		super.onCreate(savedInstanceState);
		firstCreate = savedInstanceState == null;

		// visiblePosition and currentAttachHolder must be set before fillAttachHolders, because
		// createHolderList reads both fields.
		if (savedInstanceState != null)
		{
			visiblePosition = savedInstanceState.getInt("current_visible_attach_position");
			currentAttachHolder = (AbstractAttachHolder) savedInstanceState.getSerializable("current_visible_attach_info");
		} else {
			visiblePosition = this.getExtras().getInt("current_visible_attach_position");
		}

		setContentView(R.layout.attach_gallery_activity);
		setupToolbar();
		View immerseOverlay = findViewById(R.id.toolbar_container);
		immerseController = new ImmerseController(immerseOverlay);
		coordinatorLayout = findViewById(R.id.coordinator_layout);
		// Holders must exist before initPager and setInitialTitle. Both index attachHolders at the
		// start position, and initPager uses it for the MIME type.
		fillAttachHolders();
		initPager();
		setInitialTitle();

		// After recreation, the saved effect is rebound to coordinatorLayout, which is why
		// coordinatorLayout is looked up first. On a fresh start, the default effect prepares the
		// window instead.
		if (savedInstanceState != null)
		{
			restoreState(savedInstanceState);

		} else
		{
			ImmerseEffect.createDefault().prepareWindow(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The effect is released while paused. onResume binds the controller again and resumes the
		// effect.
		if (immerseEffect != null)
		{
			immerseEffect.release();
		}
	}

	@Override
	protected void onResume()
	{
		AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity");
		super.onResume();
		checkFolderAccess();
		if (immerseEffect != null)
		{
			immerseEffect.bindController(this, immerseController);
			immerseEffect.resume();
		}
	}

	private void checkFolderAccess() {
		long folderId = this.getFolderId();
		try {
			// Only the folder check is active; the authorization, PIN and data manager checks are
			// switched off. An AccessibilityException from performChecks closes the screen.
			new ActionBuilderImpl<>(this, getCommonDataManager())
					.withoutAuthorizedAccessCheck()
					.withoutPinAccessCheck()
					.withoutDataManagerCheck()
					.withFolderAccessCheck(folderId).performChecks();
		} catch (AccessibilityException e) {
			LOG.i("There is no access to folder " + folderId + ". Finishing.");
			finish();
		}
	}

	private Toolbar setupToolbar()
	{
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();

		actionBar.setShowHideAnimationEnabled(true);
		return toolbar;
	}

	public void hideControls()
	{
		this.immerseController.setControlsVisible(false);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The holder of the page on screen is cleared of its fragment before it is serialized.
		// onCreate reads it back as currentAttachHolder together with the position saved below.
		final AbstractAttachHolder holder = getPagerAdapter().getHolders().get(pager.getCurrentItem());
		holder.clearFragment();
		outState.putSerializable("current_visible_attach_info", holder);
		outState.putSerializable("current_visible_attach_position", pager.getCurrentItem());
		if (this.immerseEffect != null)
		{
			outState.putParcelable("immerse", this.immerseEffect);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		switch (item.getItemId())
		{
		case android.R.id.home:
			// The cancelled result is set first, and then the normal back path runs. That way the
			// scroll-state and fragment back-handling checks also apply to the Up button.
			setResult(RESULT_CANCELED);
			onBackPressed();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
	{
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		applyImmerseEffect();
	}

	private void fillAttachHolders()
	{
		attachHolders.addAll(this.createHolderList());
	}

	@Analytics
	private void initPager()
	{
		pager = (AttachmentPager) findViewById(R.id.attachments_viewpager);
		pager.setOnPageChangeListener(this);

		// Sends an "Open" event with the MIME type of the attachment at the start position. It is
		// skipped when the activity implements AnalyticsExempt.
		Map<String, String> analyticParams = new LinkedHashMap<String, String>();
		analyticParams.put("MIME_Type", String.valueOf(this.getMimeType()));
		analyticParams.put("Type", String.valueOf("Open"));
		if (!((Object) this instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(this).sendEvent("Message_Attach_View", analyticParams);
		}
	}

	private void setInitialTitle() {
		int pos = getStartPosition();
		// The start position must be a valid index into attachHolders, or this lookup throws.
		setTitle(this.attachHolders.get(pos).getAttachName());
	}

	@Keep
	private String getMimeType()
	{
		int pos = this.getStartPosition();
		return this.attachHolders.get(pos).getAttach().getContentType();
	}

	@Override
	public boolean isImmerseActive()
	{
		ImmerseEffect immerseEffect = getImmerseEffect();
		// Prefers the live state of the installed effect and falls back to the stored flag.
		return immerseEffect != null ? immerseEffect.isImmersed() : this.immerseActive;
	}

	@Override
	public void applyImmerseEffect()
	{
		// Nothing happens without the storage permission or while the current page has no
		// fragment. The page fragment must implement ImmerseHost for the cast below.
		if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getContext()))
		{
			Fragment fragment = getPagerAdapter().getFragment(pager.getCurrentItem());
			if (fragment != null)
			{
				ImmerseEffect immerseEffect = ((ImmerseHost) fragment).getImmerseEffect();
				setImmerseEffect(immerseEffect);
				immerseEffect.bindView(this, coordinatorLayout);
			}
		}
	}

	private void restoreState(Bundle savedInstanceState)
	{
		// The immersion flag is copied before setImmerseEffect, so that setImmerseEffect re-enters
		// the same state.
		ImmerseEffect immerseEffect = (ImmerseEffect) savedInstanceState.getParcelable("immerse");

		if (immerseEffect != null)
		{
			immerseActive = immerseEffect.isImmersed();
			setImmerseEffect(immerseEffect);
			immerseEffect.bindView(this, coordinatorLayout);
		}
	}

	private AttachPagerAdapter<?> getPagerAdapter()
	{
		return (AttachPagerAdapter<?>) pager.getAdapter();
	}

	/**
	 * Builds one holder per attachment, using placeholders for pages with no known holder. For
	 * example, with a count of 3, a start position of 1 and a holder in the extras, the result is
	 * [Empty, main, Empty]. If a restored holder exists for visible position 2, the result becomes
	 * [Empty, main, restored]. When both positions are equal, the holder from the extras wins.
	 */
	List<AbstractAttachHolder> createHolderList()
	{
		int attachCount = this.getAttachmentsCount();
		AbstractAttachHolder mainHolder = getVisibleAttachHolder();
		List<AbstractAttachHolder> attachHolders = new ArrayList<>(attachCount);

		int startPosition = getStartPosition();
		for (int i = 0; i < attachCount; i++)
		{
			if (i == startPosition && mainHolder != null)
			{
				attachHolders.add(i, mainHolder);
			} else if (i == this.visiblePosition && currentAttachHolder != null) {
				attachHolders.add(i, currentAttachHolder);
			} else
			{
				attachHolders.add(new AttachPagerAdapter.EmptyHolder());
			}
		}
		return attachHolders;
	}


	private long getFolderId()
	{
		return this.getExtras().getLong("folder_id");
	}

	AbstractAttachHolder getVisibleAttachHolder()
	{
		return (AbstractAttachHolder) this.getExtras().getSerializable("visible_attachments");
	}

	private int getAttachmentsCount()
	{
		return this.getExtras().getInt("attachments_count");
	}

	private Bundle getExtras()
	{
		return this.getIntent().getExtras();
	}

	@Override
	public void onAnimationStart(Animator animation)
	{
		// Paging is locked while an animation runs. It is unlocked again on end or cancel, and the
		// effect is reapplied for whichever page is then current.
		pager.setPagingEnabled(false);
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		pager.setPagingEnabled(true);
		applyImmerseEffect();
	}

	@Override
	public void onAnimationCancel(Animator animation)
	{
		pager.setPagingEnabled(true);
		applyImmerseEffect();
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{
	}

	@Override
	public void onBackPressed()
	{
		// Presses made mid-swipe are ignored. Otherwise the current page fragment, which must
		// implement BackPressedHandler, can consume the press; the activity closes only when it
		// does not.
		if (scrollState != ViewPager.SCROLL_STATE_IDLE)
		{
			return;
		}
		if (!((BackPressedHandler) getPagerAdapter().getCurrentFragment()).onBackPressed())
		{
			super.onBackPressed();
		}
	}

	/**
	 * Plain serializable record of integer bounds and start coordinates, with no behaviour of its
	 * own.
	 */
	public static class PreviewInfo implements Serializable
	{
		private static final long serialVersionUID = -8519010546353102257L;

		public int width;

		public int height;

		public int top;

		public int bottom;

		public int left;

		public int right;

		public int startX;

		public int startY;

	}

	private int getStartPosition()
	{
		return this.readStartPosition(getExtras());
	}

	private int readStartPosition(Bundle extras)
	{
		// Defaults to the first page when the extra is absent.
		return extras.getInt("start_position", 0);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void refreshLayout()
	{
		if (pager != null)
		{
			pager.requestLayout();
		}
	}

	@Override
	public void onPageSelected(int position)
	{
		// A holder with no attachment information yet gets an empty title, but the immerse effect
		// is still reapplied for the new page.
		AbstractAttachHolder holder = getPagerAdapter().getHolders().get(position);
		AttachInformation attachInformation = holder.getAttach();
		if (attachInformation != null)
		{
			showAttachInfo(attachInformation);
		} else
		{
			setTitle("");
			applyImmerseEffect();
		}
	}

	@Analytics
	private void showAttachInfo(AttachInformation attachInformation)
	{
		setTitle(attachInformation.getFullName());
		applyImmerseEffect();

		Map<String, String> analyticParams = new LinkedHashMap<String, String>();
		// Swipe events carry the MIME type of the newly selected attachment; opening the screen
		// sends "Open" instead.
		analyticParams.put("Type", String.valueOf("Swipe"));
		analyticParams.put("MIME_Type", String.valueOf(attachInformation.getContentType()));
		if (!((Object) this instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(this).sendEvent("Message_Attach_View", analyticParams);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		this.scrollState = state;
	}


	@Override
	public void startRequestPermissions(List<Permission> permissions)
	{
		requestPermissionList(permissions, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION);
	}

	@Override
	public boolean showSnackbar(SnackbarMessage snackbarMessage)
	{
		SnackbarDispatcher
				.from(findViewById(R.id.snackbar_anchor))
				.showSnackbar(snackbarMessage);
		// The dispatcher is anchored to the snackbar_anchor view, and this method reports true
		// after handing the message to it.
		return true;
	}

	/**
	 * The effect is replaced only when none is installed or the new one has a different class; an
	 * effect of the same class is ignored. When replacing, the outgoing effect's isImmersed()
	 * state overrides the stored flag before the old effect is released. The new effect then
	 * enters or exits immersion to match that state.
	 */
	private void setImmerseEffect(ImmerseEffect effect)
	{
		boolean isImmerseActive = this.immerseActive;

		if ((this.immerseEffect == null) || (this.immerseEffect.getClass() != effect.getClass()))
		{
			if (this.immerseEffect != null)
			{
				isImmerseActive = this.immerseEffect.isImmersed();
				this.immerseEffect.release();
			}

			this.immerseEffect = effect;
			this.immerseEffect.bindController(this, immerseController);

			this.immerseEffect.setListener((ImmerseEffect.Listener) this);

			if (isImmerseActive)
			{
				this.immerseEffect.enterImmerse(firstCreate);
			} else
			{
				this.immerseEffect.exitImmerse(firstCreate);
			}

			firstCreate = true;
		}
	}

	@Nullable
	@Override
	public ImmerseEffect getImmerseEffect()
	{
		return immerseEffect;
	}

	@Override
	protected void onStart()
	{
		AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity");
		super.onStart();
	}
}
