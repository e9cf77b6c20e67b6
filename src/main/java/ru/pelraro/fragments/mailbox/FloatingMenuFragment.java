/*
 * A fragment that shows a floating menu for answering a message. It has a main button (reply to
 * all, or plain reply when reply-all is not offered) plus forward and reply buttons, and each
 * click goes to the hosting activity's FloatingMenuListener. The fragment hands itself to the menu
 * as its FloatingActionsMenu.b. Its a() and c() fade the host's anchor view to 0.3 alpha and back
 * and build an ExpandedMenuState or a CollapsedMenuState. Its b() and d() re-run updateActions().
 * While resumed, it registers a FloatingMenuAction, which builds slide animators for the menu,
 * with the activity's animator factories, and it unregisters that action in onStop.
 */
package ru.pelraro.fragments.mailbox;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.my.mail.R;

import ru.pelraro.fragments.view.AlphaProperty;
import ru.pelraro.ui.ViewCallbacks;
import ru.pelraro.uikit.animation.VisibilityAnimator;
import ru.pelraro.uikit.utils.TypefaceUtils;
import ru.pelraro.uikit.view.FontTextView;
import ru.pelraro.uikit.view.Fonts;
import ru.pelraro.utils.ActivityUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ReplyMenuFragment")
public class FloatingMenuFragment extends PermissionFragment implements FloatingActionsMenu.b {

    private static final Log LOG = Log.getLog(FloatingMenuFragment.class);
    private View rootView;
    private FloatingActionsMenu floatingMenu;
    private MainActionButton mainButton;
    private FloatingActionButton replyButton;
    private FloatingActionButton forwardButton;
    /**
     * Built on the first a() that finds an anchor view and reused afterwards; c() reverses it only
     * if it exists, so an anchor is never faded back before it was faded out.
     */
    private ObjectAnimator expandAnimator;

    private FloatingMenuListener listener;
    /**
     * Decides, together with hasReplyAll(), whether the separate reply button shows; a change
     * takes effect on the next updateActions().
     */
    private boolean replyAllVisible = true;
    /**
     * When false, updateActions() passes false to the main button's b() and setEnabled(); on that
     * path it also calls the menu's b() if the menu's e() is true.
     */
    private boolean actionsEnabled = true;
    /**
     * Non-null only from registerMenuListener's first successful call until onStop, which
     * unregisters it and clears it so the next resume registers a new action.
     */
    private FloatingMenuAction menuAction;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so layout params on the layout's root element are not applied.
        rootView = inflater.inflate(R.layout.reply_menu_fragment, null);
        createButtons();
        // The new state object is not stored, so it counts only for what its constructor does with
        // this fragment.
        new CollapsedMenuState(this);

        return rootView;
    }

    public void addFloatingView(View view) {
        floatingMenu.a(view);
    }

    /**
     * Needs rootView already inflated and an attached activity to build the buttons with; forward
     * is passed to the menu's b() before reply. setSaveEnabled(false) stops the menu view from
     * saving and restoring its own state.
     */
    private void createButtons() {
        mainButton = new MainActionButton(getActivity());
        replyButton = new ReplyActionButton(getActivity());
        forwardButton = new ForwardActionButton(getActivity());
        floatingMenu = (FloatingActionsMenu) rootView.findViewById(R.id.floating_menu);
        floatingMenu.a(this);
        floatingMenu.a(mainButton);
        floatingMenu.b(forwardButton);
        floatingMenu.b(replyButton);
        floatingMenu.setSaveEnabled(false);
        // Each button's label comes from the view tag keyed R.id.fab_label; a button without a
        // TextView there keeps its typeface.
        applyFont(mainButton, Fonts.FONT_ROBOTO_MEDIUM);
        applyFont(forwardButton, Fonts.FONT_ROBOTO_MEDIUM);
        applyFont(replyButton, Fonts.FONT_ROBOTO_MEDIUM);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement FloatingMenuListener. onDetach clears the field again, and
        // the click handlers and findAnchorView() use it without a null check, so they rely on the
        // fragment being attached.
        listener = ActivityUtils.cast(activity, FloatingMenuListener.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the enabled flag and reply-all visibility, which may have been set while the
        // fragment was not resumed, before the menu action is registered.
        updateActions();
        registerMenuListener();
    }

    /**
     * The activity must implement ViewCallbacks or the cast throws. Nothing is registered while
     * detached or when the activity has no animator factories, and a repeat call before onStop
     * registers the same cached action again.
     */
    public void registerMenuListener() {
        ViewCallbacks callbacks = (ViewCallbacks)getActivity();
        if (isAdded() && callbacks != null && callbacks.getAnimatorFactories() != null) {
            callbacks.getAnimatorFactories().register(getMenuAction());
        }
    }

    private FloatingMenuAction getMenuAction() {
        return menuAction != null ? menuAction : (menuAction = new FloatingMenuAction(getResources()));
    }

    @Override
    public void onStop() {
        super.onStop();
        // menuAction is set only inside registerMenuListener's guarded branch, so a fragment that
        // never registered skips the unregister.
        if (menuAction != null) {
            ((ViewCallbacks)getActivity()).getAnimatorFactories().unregister(menuAction);
            menuAction = null;
        }
    }

    /**
     * Does nothing before the view exists, while detached, or while the menu's f() returns true.
     * Otherwise it sets the reply button's visibility, refreshes the main button's label, tag and
     * icon, and applies the enabled flag.
     */
    public void updateActions() {
        if (isAdded() && getFloatingMenu() != null && !getFloatingMenu().f()) {
            LOG.d("updateActions() hasReplyAllAction() = " + hasReplyAll());
            // For example, hasReplyAll() true with setReplyAllVisible(false) gives GONE, and both
            // true gives VISIBLE, so the menu then offers reply to all on the main button and
            // reply to sender beside it.
            getReplyButton().setVisibility(hasReplyAll() && isReplyAllVisible() ? View.VISIBLE : View.GONE);
            MainActionButton mainButton = getMainButton();
            mainButton.updateLabels();
            if (!isActionsEnabled() && getFloatingMenu().e()) {
                LOG.d("updateActions() getFloatingMenu().collapse()");
                getFloatingMenu().b();
            }
            mainButton.b(isActionsEnabled());
            mainButton.setEnabled(isActionsEnabled());
        }
    }

    protected boolean isActionsEnabled() {
        return actionsEnabled;
    }

    /**
     * A change makes the shown actions stale, so the host is told to have them updated.
     */
    public void setActionsEnabled(boolean isEnabled) {
        // The flag is stored whatever happens; only a real change reaches the listener.
        boolean changed = actionsEnabled != isEnabled;
        actionsEnabled = isEnabled;
        if (changed && listener != null) {
            listener.onFloatingMenuInvalidated();
        }
    }

    /**
     * Before onCreateView the button does not exist yet, so the call is ignored; collapseMenu()
     * behaves the same.
     */
    public void setMainButtonVisible(boolean visible) {
        if (mainButton != null) {
            mainButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void collapseMenu() {
        if (floatingMenu != null) {
            floatingMenu.b();
        }
    }

    /**
     * The font file name from FontTextView is resolved under the "fonts/" asset folder.
     */
    private void applyFont(FloatingActionButton fab, Fonts font) {
        TextView label = (TextView) fab.getTag(R.id.fab_label);
        if (label != null) {
            label.setTypeface(TypefaceUtils.getTypeface(getActivity(), "fonts/" + FontTextView.getFontFileName(font)));
        }
    }

    /**
     * Alpha runs linearly from 1 to 0.3 over 100 ms; reverse() plays the same path back toward 1.
     */
    private ObjectAnimator createExpandAnimator(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view,
                new AlphaProperty(), 1f, 0.3f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(100);
        return animator;
    }

    /**
     * The host can return a different anchor view each time, so the reused animator is retargeted
     * before it starts. With no anchor view only the ExpandedMenuState is created.
     */
    @Override
    public void a() {
        LOG.d("onMenuExpandStarted()");
        View view = findAnchorView();
        if (view != null) {
            if (expandAnimator == null) {
                expandAnimator = createExpandAnimator(view);
            }
            expandAnimator.setTarget(view);
            expandAnimator.start();
        }
        new ExpandedMenuState(this);
    }

    private View findAnchorView() {
        return listener.getAnchorView();
    }

    @Override
    public void b() {
        LOG.d("onMenuExpandEnded()");

        updateActions();
        LOG.d("onMenuExpandEnded() mForwardActionButton.getAlpha() = " + forwardButton.getAlpha());
    }

    /**
     * Reverses the fade only when a() has built the animator and an anchor view exists, then
     * creates a CollapsedMenuState either way.
     */
    @Override
    public void c() {
        LOG.d("onMenuCollapseStarted()");

        View view = findAnchorView();
        if (view != null && expandAnimator != null) {
            expandAnimator.setTarget(view);
            expandAnimator.reverse();
        }
        new CollapsedMenuState(this);
    }

    /**
     * Refreshes the buttons first, then tells the host; a detached fragment skips the host call.
     */
    @Override
    public void d() {
        LOG.d("onMenuCollapseEnded()");
        updateActions();
        if (listener != null) {
            listener.onFloatingMenuClosed();
        }
        LOG.d("onMenuCollapseEnded() mForwardActionButton.getAlpha() = " + forwardButton.getAlpha());
    }

    public FloatingActionsMenu getFloatingMenu() {
        return floatingMenu;
    }

    public MainActionButton getMainButton() {
        return mainButton;
    }

    public FloatingActionButton getForwardButton() {
        return forwardButton;
    }

    public FloatingActionButton getReplyButton() {
        return replyButton;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Always true here; a subclass returning false turns the main button into plain reply (label,
     * tag, icon and click) and hides the separate reply button.
     */
    protected boolean hasReplyAll() {
        return true;
    }

    private boolean isReplyAllVisible() {
        return replyAllVisible;
    }

    public void setReplyAllVisible(boolean visible) {
        replyAllVisible = visible;
    }

    /**
     * Lines the menu up with the given view, which must already be laid out: the root is moved
     * (by its translation, which the hide animation allows for) so that its bottom meets the
     * view's bottom.
     */
    public void attachToView(View view) {
        if (rootView == null) {
            return;
        }
        int[] viewLocation = new int[2];
        int[] rootLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        rootView.getLocationInWindow(rootLocation);
        // Window location includes the current translation, so subtracting it gives the
        // untranslated bottom. For example, a root at window y 1000 with translation 50 and height
        // 200 has an untranslated bottom of 1150; a view at y 800 with height 300 ends at 1100, so
        // the translation becomes 1100 - 1150 = -50.
        float rootBottom = rootLocation[1] - rootView.getTranslationY() + rootView.getHeight();
        rootView.setTranslationY(viewLocation[1] + view.getHeight() - rootBottom);
    }

    @LogConfig(logLevel = Level.D, logTag = "FloatingMenuAction")
    public class FloatingMenuAction implements VisibilityAnimator.AnimatorFactory {
        private final int margin;

        public FloatingMenuAction(Resources resources) {
            margin = resources.getDimensionPixelSize(R.dimen.reply_menu_margin);
        }

        @Override
        public Animator createShowAnimator(int duration) {
            return VisibilityAnimator.createSlideAnimator(floatingMenu, getShownY(), getTravelDistance(), duration);
        }

        @Override
        public Animator createHideAnimator(int duration) {
            // The menu's b() is called each time a hide animator is built, before the animator is
            // returned.
            floatingMenu.b();
            return VisibilityAnimator.createSlideAnimator(floatingMenu, getHiddenY(), getTravelDistance(), duration);
        }

        private float getTravelDistance() {
            return Math.abs(getHiddenY() - getShownY());
        }

        private float getShownY() {
            return 0f;
        }

        /**
         * For example, a 56 px button, a 16 px margin and a translation of -50 give 56 + 16 + 50 =
         * 122, which is also the travel distance from 0. Before layout the button height is 0,
         * leaving only the margin less the translation.
         */
        private float getHiddenY() {
            return mainButton.getHeight() + margin - rootView.getTranslationY();
        }
    }

    /**
     * Gives each button its colours from resources and makes it its own click listener. A click
     * first calls the menu's b(); subclasses then send the matching listener call.
     */
    public class BaseActionButton extends FloatingActionButton implements View.OnClickListener {

        public BaseActionButton(Context context) {
            super(context);
            b(R.color.action_bar_bg);
            g(R.color.action_bar_bg);
            d(R.color.state_pressed);
            f(getResources().getColor(R.color.btn_primary_ripple));
            setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            floatingMenu.b();
        }
    }

    public class ReplyActionButton extends BaseActionButton {

        public ReplyActionButton(Context context) {
            super(context);
            a(getString(R.string.mailbox_reply_all_to_sender));
            // setTag(Object) stores a plain string tag, separate from the keyed R.id.fab_label tag
            // that applyFont reads.
            setTag(getString(R.string.tag_reply_to_sender));
            a(VectorDrawableCompat.create(getResources(), R.drawable.ic_action_reply_small, null));
            a(1);
        }

        @Override
        public void onClick(View v) {
            LOG.d("ReplyActionButton.onClick()");
            super.onClick(v);
            listener.onReplyClick();
        }
    }

    public class ForwardActionButton extends BaseActionButton {

        public ForwardActionButton(Context context) {
            super(context);
            a(getString(R.string.mailbox_mailmessage_action_move_forvard));
            setTag(getString(R.string.tag_forward));
            a(VectorDrawableCompat.create(getResources(), R.drawable.ic_action_forward_small, null));
            a(1);
        }

        @Override
        public void onClick(View v) {
            LOG.d("ForwardActionButton.onClick");
            super.onClick(v);
            listener.onForwardClick();
        }
    }

    public class MainActionButton extends BaseActionButton {
        public MainActionButton(Context context) {
            super(context);
            updateLabels();
        }

        /**
         * Runs from the constructor and again from each updateActions(), so a change in
         * hasReplyAll() switches the label, tag and icon on the next update.
         */
        public void updateLabels() {
            boolean hasReplyAllAction = hasReplyAll();
            a(getString(hasReplyAllAction ? R.string.mailbox_reply_all_to_all : R.string.mailbox_reply_all_to_sender));
            setTag(getString(hasReplyAllAction ? R.string.tag_reply_to_all : R.string.tag_reply_to_sender));
            int drawableId = hasReplyAllAction ? R.drawable.ic_action_reply_all : R.drawable.ic_action_reply;
            Drawable drawable = VectorDrawableCompat.create(getResources(), drawableId, null);

            a(drawable);
        }

        /**
         * Uses the same hasReplyAll() test as updateLabels, so the action matches the label while
         * that value has not changed since the last update.
         */
        @Override
        public void onClick(View v) {
            LOG.d("MainActionButton.onClick");
            super.onClick(v);
            if (hasReplyAll()) {
                listener.onReplyAllClick();
            } else {
                listener.onReplyClick();
            }
        }
    }

    /**
     * Implemented by the hosting activity, which onAttach casts. A null anchor view means no fade
     * runs, and the two default methods let hosts skip those events.
     */
    public interface FloatingMenuListener {
        void onForwardClick();

        View getAnchorView();

        void onReplyClick();

        void onReplyAllClick();

        /**
         * The menu's actions went stale (their enabled state changed); a host that keeps the menu
         * up to date has it update its actions.
         */
        default void onFloatingMenuInvalidated() {
        }

        /**
         * The expanded menu has folded back.
         */
        default void onFloatingMenuClosed() {
        }
    }
}
