/*
 * Runs the attach picker as a full-screen dialog fragment holding a scrim, a list of attach
 * actions and a horizontal strip of thumbnails. Its view switcher moves to its second state,
 * animating the buttons container in, once a selection is reported. The logic lives in a
 * PickerPresenter obtained from AttachFactory. The fragment forwards taps to it and implements the
 * presenter's callback interfaces, answering argument queries and permission requests and reacting
 * to loading, thumbnail and selection changes. The presenter is created in onCreateView, observes
 * until onDestroyView, reloads thumbnails on each resume and saves its state with the fragment.
 * Closing goes through process, which sends an OK result when there is an intent, then slides the
 * dialog out before notifying the stored callback.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.Collections;
import java.util.List;

import ru.pelraro.ctrl.dialogs.AbstractAccessDialogFragment;
import ru.pelraro.fragments.mailbox.AttachFactory;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "FilePickerFragment")
public class FilePickerFragment extends AbstractAccessDialogFragment implements PickerPresenter.StateInfoProvider, PickerPresenter.PermissionHandler, PickerPresenter.SelectionListener, FilePicker {

    private static final Log LOG = Log.getLog(FilePickerFragment.class);

    private PickerPresenter presenter;
    /**
     * Has two states, 0 and 1; onSelectionChanged moves it to 1 and onSelectionHidden back to 0,
     * each using the animator installed in addPreDrawListener.
     */
    private AnimatedViewSwitcher switcher;
    /**
     * The sliding panel; its Y position also separates taps that confirm the selection from taps
     * on the panel itself, see PickerDialog.onTouchEvent.
     */
    private View container;
    private View windowView;
    private View transparentGradient;
    private ViewGroup buttonsContainer;
    private TextView selectionInfo;
    private Button attachButton;
    private Button cancelButton;
    private ThumbnailsAdapter thumbnailsAdapter;
    private RecyclerView thumbnailsList;
    /**
     * Background of windowView; its alpha is animated from 0 up to 180 on entry and back to 0 on
     * dismiss.
     */
    private ColorDrawable scrimDrawable = new ColorDrawable(0xb4000000);

    private LinearLayoutManager thumbnailsLayoutManager;
    /**
     * Pixel sizes read in setupThumbnails and used by ThumbnailSmoothScroller to leave room around
     * the thumbnail it scrolls to.
     */
    private int thumbnailSpacing;
    private int thumbnailHalfWidth;

    /**
     * Set by process and invoked by PickerDialog once the dialog goes away; stays null when the
     * dialog closes without process having run.
     */
    @Nullable
    private FilePickerCallback resultCallback;

    /**
     * The argument keys written here are read back by hasMoneyAttaches, getLogin, getMailType and
     * isScheduledMessage.
     */
    public static FilePickerFragment newInstance(String login, boolean hasMoneyAttaches, boolean isScheduledMessage, String mailType) {
        FilePickerFragment fragment = new FilePickerFragment();
        Bundle args = new Bundle();
        args.putString("extra_login", login);
        args.putBoolean("extra_has_money_attaches", hasMoneyAttaches);
        args.putBoolean("extra_scheduled_message", isScheduledMessage);
        args.putString("extra_mail_type", mailType);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The custom dialog supplies the full-screen window setup, the tap-above-panel handling
        // and the animated dismiss.
        return new PickerDialog(getActivity(), R.style.PickerDialogWindow);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Relies on presenter having been created in onCreateView.
        presenter.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.file_picker, container, false);
        windowView = rootView.findViewById(R.id.file_picker_window_view);
        // From Lollipop on, the content lays out behind the status and navigation bars, and
        // fitsSystemWindows pads it back inside them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            windowView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            windowView.setFitsSystemWindows(true);
        }
        switcher = (AnimatedViewSwitcher) rootView.findViewById(R.id.attach_dialog);
        buttonsContainer = (ViewGroup) rootView.findViewById(R.id.buttons_container);
        transparentGradient = rootView.findViewById(R.id.transparent_gradient);
        this.container = rootView.findViewById(R.id.file_picker_container);
        selectionInfo = (TextView) rootView.findViewById(R.id.selection_info);
        attachButton = (Button) rootView.findViewById(R.id.attach_btn);
        cancelButton = (Button) rootView.findViewById(R.id.cancel_btn);
        thumbnailsList = (RecyclerView) rootView.findViewById(R.id.thumbnails_list);

        // The presenter must exist before the adapters and button listeners set up below, which
        // take it or call it; restoreState receives null on a fresh start.
        presenter = createPresenter();
        presenter.startObserving();
        presenter.restoreState(savedInstanceState);

        windowView.setBackgroundDrawable(scrimDrawable);
        // The entry animation only plays on a fresh show, not when the fragment is recreated from
        // saved state.
        addPreDrawListener(this.container, (savedInstanceState == null));
        setupActionsList(rootView);
        setupThumbnails();
        setupButtons();
        return rootView;
    }

    private PickerPresenter createPresenter() {
        // The target fragment is cast to BaseMailboxFragment, so a target of any other type throws
        // ClassCastException here.
        return Locator.from(getContext())
                .locate(AttachFactory.class)
                .createPickerPresenter(new AttachOptionsPresenter((BaseMailboxFragment) getTargetFragment(), this), this, this, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Thumbnails are reloaded on every resume, not just on first show.
        presenter.loadThumbnails();
    }

    @Override
    public void onDestroyView() {
        // Stops the observing that onCreateView started; a recreated view starts it again.
        presenter.stopObserving();
        super.onDestroyView();
    }

    private void setupButtons() {
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.confirmSelection();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.cancelSelection();
            }
        });
    }

    private void addPreDrawListener(final View view, final boolean animate) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once so this setup runs for the first frame only; by then the views
                // are measured, and the animators below read their measured heights.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                switcher.setAnimator(1, createShowAnimator());
                switcher.setAnimator(0, createHideAnimator());
                if (animate) {
                    animateIn(view);
                }
                // Returning true lets this frame draw.
                return true;
            }
        });
    }

    @NonNull
    private Animator createShowAnimator() {
        AnimatorSet animatorSet = new AnimatorSet();

        // The container slides up from one full height below its place to 0 over 100 ms, while it
        // fades in over 150 ms; both start together.
        Animator translationAnimator = ObjectAnimator.ofFloat(buttonsContainer, View.TRANSLATION_Y, buttonsContainer.getMeasuredHeight(), 0);
        translationAnimator.setDuration(100);
        translationAnimator.setInterpolator(new DecelerateInterpolator());

        Animator alphaAnimator = ObjectAnimator.ofFloat(buttonsContainer, View.ALPHA, 0.0f, 1.0f);
        alphaAnimator.setDuration(150);

        animatorSet.playTogether(translationAnimator, alphaAnimator);
        return animatorSet;
    }

    @NonNull
    private Animator createHideAnimator() {
        // With a single target value, the slide starts from the gradient's current translation and
        // ends one height lower, over 300 ms.
        Animator animator = ObjectAnimator.ofFloat(transparentGradient, View.TRANSLATION_Y, transparentGradient.getMeasuredHeight());
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator(1.2f));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The gradient is visible only while the slide runs; both a normal end and a
                // cancel hide it again.
                transparentGradient.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                transparentGradient.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                transparentGradient.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                /*empty*/
            }
        });
        return animator;
    }

    private void animateIn(final View view) {
        // Starts one panel height below the final position with the scrim transparent, then moves
        // both to their resting values over 200 ms.
        view.setTranslationY(view.getMeasuredHeight());
        scrimDrawable.setAlpha(0);

        final AnimatorSet set = new AnimatorSet();
        final ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0);
        // The "alpha" property is animated through ColorDrawable.setAlpha(int).
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(scrimDrawable, "alpha", 180);
        set.setDuration(200);
        set.playTogether(translationAnimator, alphaAnimator);
        set.start();
    }

    private void setupThumbnails() {
        RecyclerView.ItemAnimator itemAnimator = thumbnailsList.getItemAnimator();
        ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.filepicker_thumbnails_spacing);
        thumbnailHalfWidth = getResources().getDimensionPixelSize(R.dimen.thumbnail_min_width)/2;
        thumbnailsAdapter = new ThumbnailsAdapter(getContext(), presenter);
        thumbnailsList.setAdapter(thumbnailsAdapter);
        thumbnailsList.getRecycledViewPool().setMaxRecycledViews(R.layout.thumbnail_item, 15);
        thumbnailsLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        thumbnailsList.setLayoutManager(thumbnailsLayoutManager);
    }

    private void setupActionsList(View rootView) {
        RecyclerView actionsList = (RecyclerView) rootView.findViewById(R.id.actions_list);
        actionsList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        actionsList.setHasFixedSize(true);
        actionsList.setAdapter(new AttachActionsAdapter(getContext(), presenter, this));
        actionsList.setLayoutManager(createActionsLayoutManager());
    }

    private RecyclerView.LayoutManager createActionsLayoutManager() {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // Two columns are used in landscape or when the smallest screen width is at least 600 dp;
        // a portrait screen 360 dp wide gets a single-column list.
        boolean shouldUseTwoColumns = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                || configuration.smallestScreenWidthDp >= 600;
        return (shouldUseTwoColumns) ? new GridLayoutManager(getContext(), 2) : new LinearLayoutManager(getContext());
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // While loading, the overscroll glow is off and the top margin is 0; after loading, both
        // return.
        setThumbnailsOverScroll(!isLoading);
        setThumbnailsTopMargin(isLoading);
        thumbnailsAdapter.setLoading(isLoading);
    }

    private void setThumbnailsOverScroll(boolean isEnable) {
        int overScrollMode = isEnable ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER;
        thumbnailsList.setOverScrollMode(overScrollMode);
    }

    private void setThumbnailsTopMargin(boolean isProgress) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) thumbnailsList.getLayoutParams();
        layoutParams.topMargin = isProgress ? 0 : getContext().getResources().getDimensionPixelSize(R.dimen.filepicker_thumbnails_top_margin);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request code used by requestStoragePermission is forwarded; results for
        // other codes are ignored here.
        if (requestCode == RequestCode.GET_EXTERNAL_STORAGE_PERMISSION.id()) {
            presenter.onRequestPermissionsResult(permissions, grantResults);
        }
    }

    @Override
    public void requestStoragePermission(Permission permission) {
        requestPermissions(Permission.permissionsToNames(getContext(), Collections.singletonList(permission)),
                RequestCode.GET_EXTERNAL_STORAGE_PERMISSION.id());
    }

    @Override
    public boolean isPermissionBlocked(Permission permission) {
        return permission.cannotBeRequested(getActivity());
    }

    @Override
    public void showPermissionDeniedMessage(Permission permission) {
        String template = getString(R.string.app_label_mail);
        // The permission's description string receives the app label as its format argument.
        String message = String.format(getString(permission.getDescription()), template);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onThumbnailsChanged(List<ThumbnailViewModel> thumbnails) {
        // Overscroll is on only when there is something to scroll.
        setThumbnailsOverScroll(!thumbnails.isEmpty());
        thumbnailsAdapter.setThumbnails(thumbnails);
    }

    @Override
    public void onSelectionChanged(SelectionInfo selectionInfo) {
        // Switches only on the first selection; later changes just update the text.
        if (switcher.getCurrentIndex() == 0) {
            switcher.toggle();
        }
        // The count is passed twice: once to pick the plural form, once as the format argument.
        String selectedFiles = getResources().getQuantityString(R.plurals.selected_file_plural,
                selectionInfo.getTotalItems(), selectionInfo.getTotalItems());
        // Commas in the formatted size become dots, so the first comma in info can only come from
        // the count text, and it marks where bold starts.
        String size = FileUtils.formatFileSize(getContext(), selectionInfo.getTotalSize()).replace(',', '.');
        String info = selectedFiles + " " + size;
        this.selectionInfo.setText(formatSelectionInfo(info));
    }

    private CharSequence formatSelectionInfo(String info) {
        SpannableStringBuilder sb = new SpannableStringBuilder(info);
        // Bold runs from just after the first comma to the end, so "A, B" bolds " B". Without a
        // comma indexOf gives -1, the span starts at 0 and the whole text is bold.
        sb.setSpan(new StyleSpan(Typeface.BOLD), info.indexOf(",") + 1, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    @Override
    public void onSelectionHidden() {
        if (switcher.getCurrentIndex() == 1) {
            switcher.toggle();
        }
    }

    @Keep
    PickerPresenter.StateInfoProvider getStateInfoProvider() {return this;}

    /**
     * The result is sent only when there is an intent. The callback is stored before dismissing so
     * that PickerDialog.dismiss can call onAttach on it once the dialog goes away.
     */
    @Override
    public void process(@Nullable Intent resultIntent, @Nullable FilePickerCallback resultCallback) {
        if (resultIntent != null) {
            sendResult(Activity.RESULT_OK, resultIntent);
        }
        this.resultCallback = resultCallback;
        // Allowing state loss lets the close go through even after the instance state has been
        // saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onThumbnailSelected(int position) {
        thumbnailsAdapter.selectItem(position);
        // Scrolls only when the item is not fully on screen; a partly visible item counts as not
        // visible.
        if (isItemNotVisible(position)) {
            thumbnailsLayoutManager.startSmoothScroll(new ThumbnailSmoothScroller(getContext(), position));
        }
    }

    @Override
    public void onThumbnailDeselected(int position) {
        thumbnailsAdapter.deselectItem(position);
    }

    private boolean isItemNotVisible(int position) {
        // With no completely visible item, both calls return NO_POSITION (-1), so every valid
        // position reads as not visible.
        final int firstPosition = thumbnailsLayoutManager.findFirstCompletelyVisibleItemPosition();
        final int lastPosition = thumbnailsLayoutManager.findLastCompletelyVisibleItemPosition();
        return (position < firstPosition || position > lastPosition);
    }

    @Override
    public boolean hasMoneyAttaches() {
        return getArguments().getBoolean("extra_has_money_attaches");
    }

    @Override
    public String getLogin() {
        return getArguments().getString("extra_login");
    }

    @Override
    public String getMailType() {
        return getArguments().getString("extra_mail_type");
    }

    @Override
    public boolean isScheduledMessage() {
        return getArguments().getBoolean("extra_scheduled_message");
    }

    private class ThumbnailSmoothScroller extends LinearSmoothScroller {

        ThumbnailSmoothScroller(Context context, int position) {
            super(context);
            setTargetPosition(position);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // This value is time per pixel, so tripling it makes the scroll three times slower.
            return 3f * super.calculateSpeedPerPixel(displayMetrics);
        }

        /**
         * Pads the target on the right with spacing plus half a thumbnail, and on the left only
         * when it is cut off at the left edge, so part of the neighbour shows too. E.g. spacing 8,
         * half width 40, view right 1000, inner right edge 980, no left padding: the fitted end is
         * 1048, and snapping to the end gives 980 - 1048 = -68.
         */
        @Override
        public int calculateDxToMakeVisible(View view, int snapPreference) {
            RecyclerView.LayoutManager layoutManager = getLayoutManager();
            if (layoutManager != null && layoutManager.canScrollHorizontally()) {
                int margin = 0;
                if (view.getLeft() < 0) {
                    margin = view.getLeft() - thumbnailSpacing - thumbnailHalfWidth;
                }
                return calculateDtToFit(margin, view.getRight() + thumbnailSpacing + thumbnailHalfWidth,
                        layoutManager.getPaddingLeft(), layoutManager.getWidth() - layoutManager.getPaddingRight(),
                        snapPreference);
            }
            // A vertically scrolling layout gets no horizontal correction.
            return 0;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // With nothing laid out there is no reference child, so no direction is given.
            if (getChildCount() == 0) {
                return null;
            }
            final int firstChildPos = thumbnailsLayoutManager.getPosition(thumbnailsLayoutManager.getChildAt(0));
            // Points left when the target lies before the first attached child, otherwise right;
            // the scroller normalises the vector, so only its sign matters.
            final int direction = targetPosition < firstChildPos ? -1 : 1;
            return new PointF(direction, 0);

        }
    }

    private class PickerDialog extends Dialog {

        public PickerDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Touches outside the content cancel the dialog, which closes through dismiss below.
            setCanceledOnTouchOutside(true);
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                // Window dimming is off because scrimDrawable provides the backdrop, and its fade
                // is animated by the fragment.
                params.dimAmount = 0.0f;
                params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(params);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lets the window draw under the system bars, matching the fullscreen layout
                    // flags set on windowView.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                }
                // The keyboard stays hidden while the picker is open.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }

        /**
         * The dialog only sees touches its views leave unhandled; the boundary is container.getY,
         * which includes the panel's current slide translation.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A tap above the picker panel is handled like the attach button
            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() < container.getY()) {
                presenter.confirmSelection();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void setContentView(View view) {
            // Makes the content fill the window instead of wrapping it.
            setContentView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void dismiss() {
            // Without an activity, or during a configuration change, the dialog closes at once
            // with no animation.
            if (getActivity() == null || getActivity().isChangingConfigurations()) {
                notifyDismissed();
                safeDismiss();
                return;
            }
            AnimatorSet set = new AnimatorSet();
            // The panel slides down by its own height while the scrim fades out, in 150 ms; the
            // real dismiss waits for the end of the animation.
            set.playTogether(
                    ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, container.getMeasuredHeight()),
                    ObjectAnimator.ofInt(scrimDrawable, "alpha", 0)
            );
            set.setDuration(150);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {/*No implementation*/}

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A cancelled set still gets onAnimationEnd after onAnimationCancel, so the
                    // dialog closes either way; the callback is notified before the window goes
                    // away.
                    notifyDismissed();
                    safeDismiss();
                }

                @Override
                public void onAnimationCancel(Animator animation) {/*No implementation*/}

                @Override
                public void onAnimationRepeat(Animator animation) {/*No implementation*/}
            });
            set.start();
        }

        private void safeDismiss() {
            try {
                // Any exception from the real dismiss is logged at debug level instead of
                // propagating.
                super.dismiss();
            } catch (Exception e) {
                LOG.d("safeDismiss", e);
            }
        }

        private void notifyDismissed() {
            // Set only when process ran before this dismiss.
            if (resultCallback != null) {
                resultCallback.onAttach();
            }
        }

    }
}
