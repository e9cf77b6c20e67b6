/*
 * A thread list row that extends ThreadItemView with one more row holding the snippet and the view
 * returned by getTrailingView(). The snippet is stored by id, measured and laid out after the
 * parent's rows, and added to the list of child views.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.my.mail.R;

import java.util.List;

public class SnippetThreadItemView extends ThreadItemView {

    private View snippet;

    public SnippetThreadItemView(Context context) {
        this(context, null);
    }

    public SnippetThreadItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnippetThreadItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void registerChild(View view) {
        // The snippet id is checked first, so every other id still reaches ThreadItemView's
        // registration.
        if (view.getId() == R.id.snippet) {
            snippet = view;
        } else {
            super.registerChild(view);
        }
    }

    @Override
    protected List<View> getChildViews() {
        List<View> views = super.getChildViews();
        views.add(snippet);
        return views;
    }

    @Override
    protected void measureContent(int width) {
        super.measureContent(width);
        // The extra row is measured after the parent's content, matching layoutRow, which places
        // it last; getTrailingView() comes from ThreadItemView and shares the snippet's row.
        measureRow(width, AbstractMailsItemView.ChildRow.of(AbstractMailsItemView.MeasuredChild.of(snippet).markMeasured(),
                AbstractMailsItemView.MeasuredChild.of(getTrailingView())));
    }

    @Override
    protected int layoutRow(int width, int top) {
        // top is replaced by each returned bottom, so the snippet row begins where the parent's
        // rows end.
        top = super.layoutRow(width, top);
        top = layoutViews(width, top, 0, snippet, getTrailingView());
        return top;
    }

    @Override
    protected int offsetPositive(int width, int childWidth) {
        // Adds the child width to the width, as SnippetMailsItemView does with its second
        // argument.
        return width + childWidth;
    }

    @Override
    protected int offsetNegative(int height, int childHeight) {
        // Returns the first argument and ignores the child height.
        return height;
    }

}
