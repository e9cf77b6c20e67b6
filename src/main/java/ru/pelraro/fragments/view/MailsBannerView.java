/*
 * A list row for a banner ad built on the shared mail-row base class. Children are stored by id as
 * they are added, then grouped into two rows for both measuring and layout. A progress bar sits
 * outside that row system: it is measured with the row's own specs and centered within the padded
 * area after the base layout. addView records each child before the base adds it, and ids it does
 * not recognise go on to the base registration.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.List;

public class MailsBannerView extends AbstractMailsItemView {
    private View checkbox;

    private View snippet;

    private View progressBar;

    private View googleAdLabel;

    private View label;

    private View install;

    public MailsBannerView(Context context) {
        this(context, null);
    }

    public MailsBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailsBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each child added through this overload is stored in its field before it is attached, so the
     * rows can refer to it during measuring.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        registerChild(child);
        super.addView(child, params);
    }

    @Override
    protected void registerChild(View view) {
        // Each recognised id overwrites its field, so a later child with the same id replaces the
        // earlier reference.
        switch (view.getId()) {
            case R.id.checkbox:
                checkbox = view;
                break;
            case R.id.google_ad_label:
                googleAdLabel = view;
                break;
            case R.id.install:
                install = view;
                break;
            case R.id.label:
                label = view;
                break;
            case R.id.progress_bar:
                progressBar = view;
                break;
            case R.id.snippet:
                snippet = view;
                break;
            default:
                super.registerChild(view);
        }
    }

    @Override
    protected void measureContent(int width) {
        // The first row holds the ad label, the subject supplied by the base class, and the label;
        // the second holds the snippet and the install button.
        measureRow(width, AbstractMailsItemView.ChildRow.of(AbstractMailsItemView.MeasuredChild.of(googleAdLabel),
                AbstractMailsItemView.MeasuredChild.of(getSubject()).markMeasured(),
                AbstractMailsItemView.MeasuredChild.of(label)));

        // The install button takes 40% of the row
        measureRow(width, AbstractMailsItemView.ChildRow.of(AbstractMailsItemView.MeasuredChild.of(snippet).markMeasured(),
                AbstractMailsItemView.MeasuredChild.of(install).setWidth(width * 40 / 100)));
    }

    @Override
    protected int layoutRow(int width, int top) {
        // Same views and order as measureContent; the bottom of the first row becomes the top of
        // the second, and the last bottom is returned.
        int bottom = layoutViews(width, top, 1, googleAdLabel, getSubject(), label);
        bottom = layoutViews(width, bottom, 0, snippet, install);
        return bottom;
    }

    @Override
    protected List<View> getChildViews() {
        // Appends the snippet to the list returned by the base, so that list must accept
        // additions.
        List<View> views = super.getChildViews();
        views.add(snippet);
        return views;
    }

    @Override
    protected int offsetPositive(int width, int height) {
        // Only the width is used here; the snippet subclasses return width + height instead.
        return width;
    }

    @Override
    protected View getContent() {
        // The checkbox serves as the content view that the base class asks for.
        return checkbox;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutProgressBar();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The progress bar belongs to neither row, so the base passes do not size it; it is
        // measured separately with the same specs.
        measureChild(progressBar, widthMeasureSpec, heightMeasureSpec);
    }

    // Centers the progress bar inside the padded area
    protected void layoutProgressBar() {
        final int width = progressBar.getMeasuredWidth();
        // Example: width 400, left and right padding 16 each, bar width 48: left = (400 - 16 - 16
        // - 48) / 2 + 16 = 176, so the bar spans 176 to 224, centered in 16 to 384.
        final int left = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - width) / 2 + getPaddingLeft();
        final int height = progressBar.getMeasuredHeight();
        final int top = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - height) / 2 + getPaddingTop();
        progressBar.layout(left, top, left + width, top + height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Both touch overrides only pass the event to the base class.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
