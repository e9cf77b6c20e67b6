/*
 * A mail list row that adds a snippet row below the rows of MailsItemView. The snippet child is
 * stored by id, measured as an extra row after the parent's rows, laid out from the parent's final
 * bottom, and added to the list of child views. The offset overrides return width + height and
 * start, where the parent's offsetPositive returns the width alone.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.my.mail.R;

import java.util.List;

public class SnippetMailsItemView extends MailsItemView {

    private View snippet;

    public SnippetMailsItemView(Context context) {
        super(context);
    }

    public SnippetMailsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnippetMailsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void registerChild(View view) {
        // The snippet id is checked before delegating, so every other id still reaches the switch
        // in MailsItemView.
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
        // Measured after the parent's rows, matching layoutRow, which places the snippet last.
        measureRow(width, AbstractMailsItemView.ChildRow.of(AbstractMailsItemView.MeasuredChild.of(snippet).markMeasured()));
    }

    @Override
    protected int layoutRow(int width, int top) {
        // The snippet starts at the parent's bottom, which lies below the subject unless the
        // subject is GONE.
        int bottom = super.layoutRow(width, top);
        bottom = layoutViews(width, bottom, 0, snippet);
        return bottom;
    }

    @Override
    protected int offsetPositive(int width, int height) {
        // Returns the sum of both arguments, where MailsItemView returns the width alone.
        return width + height;
    }

    @Override
    protected int offsetNegative(int start, int end) {
        // Returns the first argument and ignores the second.
        return start;
    }

    public View getSnippet() {
        return snippet;
    }
}
