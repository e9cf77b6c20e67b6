/*
 * A toolbar that slides vertically in and out of view and shows a mode built by the caller. The
 * mode is either unread text or one main button, plus menu items, and each action is routed
 * through a UiRole to ToolbarCallbacks. Visibility requests go to a VisibilityController, which
 * tracks one of four states and drives a VisibilityAnimator. A request made while an animation is
 * running is stored as pending and replayed when the animator reports that the animation has
 * finished. Each layout pass snaps the view to the resting state's position and rebinds the
 * overflow button's click handler. beginUpdate must be called to clear the old menu before a new
 * mode is built.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.my.mail.R;

import java.util.HashSet;
import java.util.Set;

import ru.pelraro.mailapp.AppResourceIds;

public class MetaThreadToolBar extends Toolbar {

    /**
     * May be null; every click path checks for this, and a click that comes in with no callbacks
     * does nothing.
     */
    @Nullable
    private ToolbarCallbacks callbacks;
    private TextView unreadText;
    private TextView mainButton;
    /**
     * Used when there are no XML attributes; with attributes present but this one not set,
     * readAttributes reads ordinal 0, which is UP.
     */
    private HideDirection hideDirection = HideDirection.DOWN;
    private final VisibilityAnimator animator = new VisibilityAnimator();
    /**
     * The controller registers itself on the animator when it is built, so it hears about each
     * animation end together with the listener added in initialize.
     */
    private final VisibilityController visibilityController = new VisibilityController(animator);

    /**
     * Opens the overflow menu itself and then tells the callbacks; bindOverflowClick installs it
     * on the menu view's first child.
     */
    private View.OnClickListener overflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showOverflowMenu();
            if (callbacks != null) {
                callbacks.onOverflowOpened();
            }
        }
    };

    public MetaThreadToolBar(Context context) {
        super(context);
        initialize();
    }

    public MetaThreadToolBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
        initialize();
    }

    public MetaThreadToolBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
        initialize();
    }

    private void readAttributes(@Nullable AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            final TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs,
                    AppResourceIds.StyleableAttrs.metaThreadToolbarAttrs, defStyleAttr, 0);
            // The stored integer is used as an enum ordinal; a value other than 0 or 1 makes
            // fromOrdinal throw.
            hideDirection = HideDirection.fromOrdinal(array.getInt(0, 0));
            array.recycle();
        }
    }

    private void initialize() {
        // Clears any navigation icon, so the inflated container is the first content after the
        // start inset.
        setNavigationIcon(null);
        inflateContainer();
        registerVisibilityListener();
    }

    private void registerVisibilityListener() {

        animator.addListener(new VisibilityListener() {
            @Override
            public void onShown() {

                if (callbacks != null) {
                    callbacks.onShown();
                }
            }

            @Override
            public void onHidden() {

            }
        });
    }

    private void inflateContainer() {
        // The layout is inflated without a parent, so it gets explicit layout params: as wide as
        // its content and as tall as the toolbar.
        final ViewGroup container = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.meta_thread_toolbar_main_container, null);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        unreadText = (TextView) container.findViewById(R.id.unread_text);

        mainButton = (TextView) container.findViewById(R.id.main_button);

        addView(container);
    }

    public void setCallbacks(@Nullable ToolbarCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void animateHide() {
        visibilityController.hideAnimated();
    }

    public void animateShow() {
        visibilityController.showAnimated();
    }

    public ModeBuilder beginUpdate() {

        // Removes every item from the previous mode, so the builder's addMenuItem calls make up
        // the whole new menu.
        getMenu().clear();
        return new ModeBuilder();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Skipped in the layout editor preview, where the view is shown in its default state.
        if (!isInEditMode()) {

            // Only the resting states are applied, so an animation that is running (SHOWING or
            // HIDING) is not cut short. Because the initial state is HIDDEN, the first layout
            // places the toolbar off its bounds and makes it invisible.
            VisibilityController.State state = visibilityController.getState();
            if (state == VisibilityController.State.HIDDEN) {
                animator.hideInstantly();
            } else if (state == VisibilityController.State.SHOWN) {
                animator.showInstantly();
            }

            bindOverflowClick();
        }
    }

    private void bindOverflowClick() {

        // Only the first ActionMenuView child is used, and its first child is taken to be the
        // overflow button. This runs on every layout because the menu view's children can be
        // rebuilt when the menu changes.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ActionMenuView) {
                final ActionMenuView menuView = (ActionMenuView) getChildAt(i);

                if (menuView.getChildCount() > 0) {
                    menuView.getChildAt(0).setOnClickListener(overflowClickListener);
                }
                break;
            }
        }
    }

    public class ModeBuilder {

        /**
         * Shows the text and hides the main button; showTitle and showButton each replace the
         * other, so the last call wins.
         */
        public ModeBuilder showTitle(@NonNull String text) {

            unreadText.setText(text);
            unreadText.setVisibility(VISIBLE);
            mainButton.setVisibility(GONE);

            return this;
        }

        public ModeBuilder showButton(@NonNull String title, final UiRole role) {
            unreadText.setVisibility(GONE);
            mainButton.setVisibility(VISIBLE);
            mainButton.setText(title);
            // The role is fixed when the button is set up, and the callbacks are read when it is
            // clicked, so setCallbacks may be called later.
            mainButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callbacks != null) {
                        role.execute(callbacks);
                    }
                }
            });

            return this;
        }

        public ModeBuilder addMenuItem(@NonNull String title, final UiRole role) {
            getMenu().add(title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (callbacks != null) {
                        role.execute(callbacks);
                    }
                    // Returns true even when no callbacks are set, so the toolbar does no further
                    // handling of the item.
                    return true;
                }
            });

            return this;
        }
    }

    /**
     * Each constant maps to exactly one callback method, which lets a button or a menu item be set
     * up without its own listener code.
     */
    public enum UiRole {

        MARK_ALL_READ {
            @Override
            void execute(@NonNull ToolbarCallbacks callbacks) {
                callbacks.onMarkAllRead();
            }
        }, ENTER_EDIT_MODE {
            @Override
            void execute(@NonNull ToolbarCallbacks callbacks) {
                callbacks.onEnterEditMode();
            }
        }, SELECT_ALL {
            @Override
            void execute(@NonNull ToolbarCallbacks callbacks) {
                callbacks.onSelectAll();
            }
        }, DELETE_ALL {
            @Override
            void execute(@NonNull ToolbarCallbacks callbacks) {
                callbacks.onDeleteAll();
            }
        };

        abstract void execute(@NonNull ToolbarCallbacks callbacks);
    }

    public enum HideDirection {

        UP {
            @Override
            float getHideDy(@NonNull View view) {
                // The offset is the view's height at call time, for example -56 for a 56 pixel
                // tall toolbar; before the first layout the height is 0, which is why onLayout
                // applies the hidden position again.
                return -view.getHeight();
            }
        },

        DOWN {
            @Override
            float getHideDy(@NonNull View view) {
                return view.getHeight();
            }
        };

        abstract float getHideDy(@NonNull View view);

        static HideDirection fromOrdinal(int ordinal) {
            return values()[ordinal];
        }
    }

    public interface ToolbarCallbacks {

        void onMarkAllRead();

        void onEnterEditMode();

        void onSelectAll();

        void onDeleteAll();

        void onOverflowOpened();

        void onShown();
    }

    private interface VisibilityListener {

        void onShown();

        void onHidden();
    }

    private class VisibilityAnimator {

        /**
         * A HashSet gives no set order, so the listeners may be notified in any order.
         */
        private final Set<VisibilityListener> listeners = new HashSet<>();
        @Nullable
        private ViewPropertyAnimator animation;
        private final Runnable showEndAction = new Runnable() {
            @Override
            public void run() {
                // ViewPropertyAnimator runs end actions only when the animation ends normally, so
                // a cancelled animation notifies nobody.
                notifyShown();
            }
        };
        private final Runnable hideEndAction = new Runnable() {
            @Override
            public void run() {
                // INVISIBLE rather than GONE keeps the toolbar's space in its parent while it is
                // off screen.
                setVisibility(INVISIBLE);
                notifyHidden();
            }
        };

        void addListener(@NonNull VisibilityListener listener) {
            listeners.add(listener);
        }

        void animateShow() {

            // start from the hidden position, then slide in
            hideInstantly();
            setVisibility(VISIBLE);

            animation = animate()
                    .translationY(0)
                    .withEndAction(showEndAction)
                    .setDuration(250);
            animation.start();
        }

        void showInstantly() {

            cancelAnimation();
            setVisibility(VISIBLE);
            setTranslationY(0);
        }

        void animateHide() {

            // Resets the translation to 0 before starting, so translationYBy always ends at
            // exactly one height offset, not at an offset added to one left by a cancelled
            // animation.
            showInstantly();
            setVisibility(VISIBLE);

            animation = animate()
                    .translationYBy(hideDirection.getHideDy(MetaThreadToolBar.this))
                    .withEndAction(hideEndAction)
                    .setDuration(250);
            animation.start();
        }

        void hideInstantly() {

            // Cancels any running animation first, so its end action cannot later override the
            // instant state.
            cancelAnimation();
            setVisibility(INVISIBLE);

            final float translationY = hideDirection.getHideDy(MetaThreadToolBar.this);
            setTranslationY(translationY);
        }

        private void cancelAnimation() {

            if (animation != null) {
                animation.cancel();
            }
        }

        private void notifyShown() {

            for (VisibilityListener listener : listeners) {
                listener.onShown();
            }
        }

        private void notifyHidden() {

            for (VisibilityListener listener : listeners) {
                listener.onHidden();
            }
        }
    }

    private static class VisibilityController implements VisibilityListener {

        private final VisibilityAnimator animator;
        /**
         * The toolbar starts HIDDEN, and onLayout hides it instantly until showAnimated is called.
         */
        private State state = State.HIDDEN;
        @Nullable
        private State pendingState = null;

        VisibilityController(@NonNull VisibilityAnimator animator) {
            this.animator = animator;
            this.animator.addListener(this);
        }

        void show() {

            // Used only from onHidden, when a pending request is replayed; it moves straight to
            // SHOWN without animating.
            if (state == State.HIDDEN) {
                animator.showInstantly();
                state = State.SHOWN;
            } else if (state == State.HIDING) {
                pendingState = State.HIDDEN;
            }
        }

        void hide() {

            if (state == State.SHOWN) {
                animator.hideInstantly();
                state = State.HIDDEN;
            } else if (state == State.SHOWING) {
                pendingState = State.HIDDEN;
            }
        }

        void showAnimated() {

            // Starts an animation only from HIDDEN; during HIDING the request is saved as pending
            // SHOWING, and in SHOWN or SHOWING it is ignored.
            if (state == State.HIDDEN) {
                state = State.SHOWING;
                animator.animateShow();
            } else if (state == State.HIDING) {
                pendingState = State.SHOWING;
            }
        }

        void hideAnimated() {

            // The counterpart of showAnimated: if called while SHOWING, the slide out starts once
            // the slide in has finished.
            if (state == State.SHOWN) {
                state = State.HIDING;
                animator.animateHide();
            } else if (state == State.SHOWING) {
                pendingState = State.HIDING;
            }
        }

        @Override
        public void onShown() {

            // Sets the state first so the replayed request sees SHOWN. For example, with
            // hideAnimated during SHOWING, the state becomes SHOWN, then HIDING as the hide
            // starts. The pending value is cleared only after the replay.
            state = State.SHOWN;
            if (pendingState == State.HIDDEN) {
                hide();
            } else if (pendingState == State.HIDING) {
                hideAnimated();
            }
            pendingState = null;
        }

        @Override
        public void onHidden() {

            // Mirrors onShown: a pending SHOWING saved during HIDING starts the slide in as soon
            // as the slide out ends.
            state = State.HIDDEN;
            if (pendingState == State.SHOWN) {
                show();
            } else if (pendingState == State.SHOWING) {
                showAnimated();
            }
            pendingState = null;
        }

        State getState() {
            return state;
        }

        enum State {
            HIDDEN, HIDING, SHOWN, SHOWING
        }
    }
}
