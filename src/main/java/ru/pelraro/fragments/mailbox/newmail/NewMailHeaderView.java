package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * The recipient block of the compose screen. While collapsed it shows "to" and one field for
 * copy and blind copy together; once that field gets the focus, the separate "cc" and "bcc"
 * fields (with the divider) take its place. The listener is told when the focus enters or leaves
 * the recipient fields, so the combined field can be rebuilt from the separate ones.
 * <p>
 * The fields are the screen's views with the ids set before {@link #init()}.
 */
public class NewMailHeaderView extends LinearLayout {

    /**
     * Told when the focus moves into or out of the recipient fields.
     */
    public interface NewMailHeaderListener {
        void onRecipientsFocusChanged(boolean focused);
    }

    private int toViewId;
    private int copyViewId;
    private int blindCopyViewId;
    private int copyBlindCopyViewId;
    private int dividerId;

    private View toView;
    private View copyView;
    private View blindCopyView;
    private View copyBlindCopyView;
    private View divider;

    private boolean ccBccVisible;
    private boolean recipientsFocused;
    @Nullable
    private NewMailHeaderListener headerListener;

    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (isInside(newFocus, copyBlindCopyView) && !ccBccVisible) {
                setCcBccVisible(true);
                copyView.requestFocus();
                return;
            }
            boolean focused = isInside(newFocus, toView) || isInside(newFocus, copyView)
                    || isInside(newFocus, blindCopyView) || isInside(newFocus, copyBlindCopyView);
            if (focused != recipientsFocused) {
                recipientsFocused = focused;
                if (headerListener != null) {
                    headerListener.onRecipientsFocusChanged(focused);
                }
            }
        }
    };

    public NewMailHeaderView(Context context) {
        super(context);
    }

    public NewMailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewMailHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setToViewId(int id) {
        toViewId = id;
    }

    public void setCopyViewId(int id) {
        copyViewId = id;
    }

    public void setBlindCopyViewId(int id) {
        blindCopyViewId = id;
    }

    public void setCopyBlindCopyViewId(int id) {
        copyBlindCopyViewId = id;
    }

    public void setDividerId(int id) {
        dividerId = id;
    }

    public void setHeaderListener(@Nullable NewMailHeaderListener listener) {
        headerListener = listener;
    }

    /**
     * Finds the fields by their ids and starts collapsed, unless cc and bcc were already shown.
     */
    public void init() {
        View root = getRootView();
        toView = root.findViewById(toViewId);
        copyView = root.findViewById(copyViewId);
        blindCopyView = root.findViewById(blindCopyViewId);
        copyBlindCopyView = root.findViewById(copyBlindCopyViewId);
        divider = root.findViewById(dividerId);
        getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
        setCcBccVisible(ccBccVisible);
    }

    public boolean isCcBccVisible() {
        return ccBccVisible;
    }

    public void setCcBccVisible(boolean visible) {
        ccBccVisible = visible;
        setVisibility(copyView, visible);
        setVisibility(blindCopyView, visible);
        setVisibility(divider, visible);
        setVisibility(copyBlindCopyView, !visible);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
        super.onDetachedFromWindow();
    }

    private static void setVisibility(@Nullable View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    private static boolean isInside(@Nullable View view, @Nullable View ancestor) {
        for (View v = view; v != null && ancestor != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == ancestor) {
                return true;
            }
        }
        return false;
    }
}
