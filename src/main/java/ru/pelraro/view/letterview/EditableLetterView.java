/*
 * A chip-based address field: subclasses decide what an item is and how its chip looks, while this
 * class keeps the children in order and turns typed text into chips. The label, button and input
 * setters insert at an index counted from the fixed views already present, so chips, which are
 * appended, stay behind them and start at getFirstItemIndex. Text reaches commitInput from the
 * separator watcher, the editor action and focus loss; TextParser trims it, createItem and addItem
 * make the chip, and the change listener is told. The selection (mSelectedView) and the
 * view-to-item map (mItems) are both cleared in onViewRemoved, whatever removes the child.
 * Measuring and layout run the same flow pass, so the reported height matches the placement.
 */
package ru.pelraro.view.letterview;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * An address field that turns what is typed into chips ("letters"). Children, in order: the left
 * label, the right button, the input field, then the chips (from getFirstItemIndex on); they are
 * laid out as a flowing text: the label, the chips, the input taking the rest of its line, with
 * the right button kept at the end of the first line. Typing a separator or pressing the action
 * key makes a chip of the input; backspace in an empty input selects the last chip, and a second
 * one removes it.
 */
public abstract class EditableLetterView extends ViewGroup {

    /**
     * The input keeps its line only while at least a third of the line width is left for it.
     */
    private static final int MIN_INPUT_WIDTH_DIVIDER = 3;

    private final TextParser mTextParser = new TextParser();
    /**
     * Chip view to its item; an entry is dropped in onViewRemoved whenever its chip is removed.
     */
    private final Map<View, Object> mItems = new HashMap<>();
    /**
     * A single instance, so commitInput can detach it while clearing the input and then attach the
     * same one again.
     */
    private final TextWatcher mTextWatcher = new InputWatcher();
    private View mLeftView;
    private View mRightView;
    private EditText mEditText;
    private View mSelectedView;
    private ChangeListener mChangeListener;
    private ActionListener mActionListener;
    private FocusDownListener mFocusDownListener;
    private OnClickListener mContactClickListener;
    private OnFocusChangeListener mInputFocusChangeListener;

    public EditableLetterView(Context context) {
        super(context);
    }

    public EditableLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditableLetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each new chip gets a fresh view from here, which bindItemView fills before it is added as
     * the last child.
     */
    protected abstract View createItemView();

    protected abstract void bindItemView(Object item, View view);

    /**
     * commitInput passes the input already trimmed by TextParser, and never an empty string.
     */
    public abstract Object createItem(String text);

    /**
     * addItem drops an item for which this returns true, with no change notification, so this
     * decides what counts as a duplicate.
     */
    public abstract boolean containsItem(Object item);

    public EditText getEditText() {
        return mEditText;
    }

    public void setEditText(EditText editText) {
        // Detaching the watcher stops the old field from committing into this view once it is
        // gone.
        if (mEditText != null) {
            mEditText.removeTextChangedListener(mTextWatcher);
            removeView(mEditText);
        }
        mEditText = editText;
        editText.addTextChangedListener(mTextWatcher);
        // These replace any key, editor-action and focus listeners already on the field; outside
        // code hears of focus through setInputFocusChangeListener instead.
        editText.setOnKeyListener(new InputKeyListener());
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next and Done commit the input, then pass focus on; if focus leaves the field,
                // the focus-loss commit finds nothing left to commit.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    commitInput();
                    if (mFocusDownListener != null) {
                        mFocusDownListener.onFocusDown(EditableLetterView.this);
                    }
                    return true;
                }
                return false;
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Leaving the field turns any typed address into a chip before the outside
                    // listener runs.
                    commitInput();
                }
                if (mInputFocusChangeListener != null) {
                    mInputFocusChangeListener.onFocusChange(v, hasFocus);
                }
            }
        });
        // Placed after the label and button when they exist, so it is the last fixed child and the
        // chips follow it.
        addView(editText, fixedViewCount(mLeftView, mRightView));
    }

    public void setLeftView(View view) {
        if (mLeftView != null) {
            removeView(mLeftView);
        }
        mLeftView = view;
        addView(view, 0);
    }

    public void setRightView(View view) {
        if (mRightView != null) {
            removeView(mRightView);
        }
        mRightView = view;
        addView(view, fixedViewCount(mLeftView));
    }

    public View getRightView() {
        return mRightView;
    }

    public int getLabelHeight() {
        return mLeftView == null ? 0 : mLeftView.getHeight();
    }

    /**
     * The index of the first chip among the children.
     */
    protected int getFirstItemIndex() {
        // Only fixed views that are set are counted, so with label, button and input all set the
        // chips start at index 3.
        return fixedViewCount(mLeftView, mRightView, mEditText);
    }

    private static int fixedViewCount(View... views) {
        int count = 0;
        for (View view : views) {
            if (view != null) {
                count++;
            }
        }
        return count;
    }

    protected boolean isInputChild(int index) {
        return mEditText != null && getChildAt(index) == mEditText;
    }

    public int getItemCount() {
        return Math.max(0, getChildCount() - getFirstItemIndex());
    }

    public int getLetterCount() {
        return getItemCount();
    }

    public void addItem(Object item) {
        if (containsItem(item)) {
            return;
        }
        final View view = createItemView();
        mItems.put(view, item);
        bindItemView(item, view);
        // The selection is toggled before the outside click listener runs, so that listener sees
        // the new selected state.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChipClicked(v);
                if (mContactClickListener != null) {
                    mContactClickListener.onClick(v);
                }
            }
        });
        // Appended, so the newest chip is the last child, which is the one backspace selects.
        addView(view);
        notifyChanged();
    }

    public void addChip(Object item) {
        addItem(item);
    }

    public void clearAll() {
        // Works from the end down to the first chip so the indices still to visit do not shift;
        // fixed views stay.
        for (int i = getChildCount() - 1; i >= getFirstItemIndex(); i--) {
            removeViewAt(i);
        }
        mItems.clear();
        mSelectedView = null;
        notifyChanged();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        mItems.remove(child);
        if (child == mSelectedView) {
            mSelectedView = null;
        }
    }

    public String getInputText() {
        return mEditText == null ? "" : mEditText.getText().toString();
    }

    public TextWatcher getTextWatcher() {
        return mTextWatcher;
    }

    public TextParser getTextParser() {
        return mTextParser;
    }

    /**
     * The addresses of the chips (kept in the tag of their R.id.text view) and the parsed input.
     */
    public ArrayList<String> getEmails() {
        ArrayList<String> emails = new ArrayList<>();
        for (int i = getFirstItemIndex(); i < getChildCount(); i++) {
            // The address comes from the tag of the chip's R.id.text view, not from mItems; chips
            // without that view or tag are left out.
            View text = getChildAt(i).findViewById(R.id.text);
            if (text != null && text.getTag() != null) {
                emails.add(text.getTag().toString());
            }
        }
        // Uncommitted input is added last, e.g. chips a@x and b@y with input " c@z, " give [a@x,
        // b@y, c@z].
        String pending = mTextParser.parse(getInputText());
        if (!TextUtils.isEmpty(pending)) {
            emails.add(pending);
        }
        return emails;
    }

    /**
     * True when a chip is marked invalid.
     */
    public boolean hasErrors() {
        for (int i = getFirstItemIndex(); i < getChildCount(); i++) {
            // Only each chip root's own drawable state is checked; the first invalid chip ends the
            // search.
            for (int state : getChildAt(i).getDrawableState()) {
                if (state == R.attr.invalid) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setChangeListener(ChangeListener listener) {
        mChangeListener = listener;
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    public void setFocusDownListener(FocusDownListener listener) {
        mFocusDownListener = listener;
    }

    public void setContactClickListener(OnClickListener listener) {
        mContactClickListener = listener;
    }

    public void setInputFocusChangeListener(OnFocusChangeListener listener) {
        mInputFocusChangeListener = listener;
    }

    /**
     * Makes a chip of the input when it holds anything but separators.
     */
    protected void commitInput() {
        // With no input field the text is "", so mEditText below is never reached.
        String text = mTextParser.parse(getInputText());
        if (!TextUtils.isEmpty(text)) {
            // addItem may drop a duplicate; the input is still cleared and the action listener
            // still called.
            addItem(createItem(text));
            // Detached so that clearing the text does not run afterTextChanged and send another
            // change notification.
            mEditText.removeTextChangedListener(mTextWatcher);
            mEditText.setText("");
            mEditText.addTextChangedListener(mTextWatcher);
            if (mActionListener != null) {
                mActionListener.onAction();
            }
        }
    }

    protected void onChipClicked(View view) {
        // A second tap on the selected chip unselects it.
        if (view == mSelectedView) {
            onItemUnselected(view);
        } else if (view instanceof ViewGroup) {
            if (mSelectedView != null) {
                onItemUnselected(mSelectedView);
            }
            showBubbleFor((ViewGroup) view);
        }
    }

    protected void showBubbleFor(ViewGroup bubble) {
        mSelectedView = bubble;
        bubble.setSelected(true);
    }

    protected void onItemUnselected(View selected) {
        selected.setSelected(false);
        if (selected == mSelectedView) {
            mSelectedView = null;
        }
    }

    @Nullable
    protected View getSelectedView() {
        return mSelectedView;
    }

    @Nullable
    protected View getSelectedBubble() {
        return mSelectedView;
    }

    public void onChipRemoved(View view) {
        removeView(view);
        notifyChanged();
    }

    private void notifyChanged() {
        if (mChangeListener != null) {
            mChangeListener.onChange();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
        // The height comes from the same flow pass as layout, run here without placing anything.
        int height = flow(width, false);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        flow(r - l, true);
    }

    /**
     * Places the children line by line and returns the height they take.
     */
    private int flow(int width, boolean layout) {
        // The button's width is held back at the right of every line, not only the first.
        int right = width - getPaddingRight() - (mRightView == null ? 0 : mRightView.getMeasuredWidth());
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        // Flow order is label, chips, then input; the right button is placed separately after the
        // loop.
        java.util.List<View> order = new ArrayList<>();
        if (mLeftView != null) {
            order.add(mLeftView);
        }
        for (int i = getFirstItemIndex(); i < getChildCount(); i++) {
            order.add(getChildAt(i));
        }
        if (mEditText != null) {
            order.add(mEditText);
        }
        for (View child : order) {
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            // The input's measured width is ignored; it stretches to the end of the line.
            if (child == mEditText) {
                childWidth = Math.max(right - x, 0);
                // E.g. width 600, no padding, button 60: right is 540 and the limit 540 / 3 = 180;
                // an input starting at x 400 would get 140, so it moves to a new line and gets
                // 540.
                if (childWidth < (right - getPaddingLeft()) / MIN_INPUT_WIDTH_DIVIDER) {
                    x = getPaddingLeft();
                    y += lineHeight;
                    lineHeight = 0;
                    childWidth = right - x;
                }
            } else if (x + childWidth > right && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + childWidth, y + child.getMeasuredHeight());
            }
            x += childWidth;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        if (mRightView != null && mRightView.getVisibility() != GONE && layout) {
            mRightView.layout(right, getPaddingTop(), right + mRightView.getMeasuredWidth(),
                    getPaddingTop() + mRightView.getMeasuredHeight());
        }
        int rightHeight = mRightView == null ? 0 : mRightView.getMeasuredHeight();
        // The view is at least as tall as the button, plus the bottom padding.
        return Math.max(y + lineHeight, getPaddingTop() + rightHeight) + getPaddingBottom();
    }

    /**
     * Reads a typed address: separators (",", ";", spaces) at either end are dropped.
     */
    public static class TextParser {

        public String parse(String text) {
            if (text == null) {
                return "";
            }
            int start = 0;
            int end = text.length();
            while (start < end && isSeparator(text.charAt(start))) {
                start++;
            }
            // The end > start check stops here when the text held only separators, giving "".
            while (end > start && isSeparator(text.charAt(end - 1))) {
                end--;
            }
            return text.substring(start, end);
        }

        static boolean isSeparator(char c) {
            return c == ',' || c == ';' || Character.isWhitespace(c);
        }
    }

    private class InputWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only a comma or semicolon as the last character commits; a typed space does not, and
            // a pasted "a@x, b@y;" becomes one chip "a@x, b@y".
            if (s.length() > 0 && (s.charAt(s.length() - 1) == ',' || s.charAt(s.length() - 1) == ';')) {
                commitInput();
            }
            // Runs after every edit; when a separator added a chip, addItem has already notified,
            // so listeners hear twice.
            notifyChanged();
        }
    }

    private class InputKeyListener implements OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down of backspace in an empty input with at least one chip is handled;
            // anything else goes on to the field.
            if (keyCode != KeyEvent.KEYCODE_DEL || event.getAction() != KeyEvent.ACTION_DOWN
                    || getInputText().length() > 0 || getItemCount() == 0) {
                return false;
            }
            if (mSelectedView != null) {
                // The selected chip is removed, whichever chip it is, not only the last.
                onChipRemoved(mSelectedView);
            } else {
                // Chips follow the fixed views, so the last child is the newest chip.
                View last = getChildAt(getChildCount() - 1);
                if (last instanceof ViewGroup) {
                    showBubbleFor((ViewGroup) last);
                }
            }
            // The key is consumed even when the last chip is not a ViewGroup and nothing changes.
            return true;
        }
    }

    public interface ChangeListener {
        /**
         * Fired after a chip is added, removed or cleared and after every input edit.
         */
        void onChange();
    }

    public interface ActionListener {
        void onAction();
    }

    public interface FocusDownListener {
        void onFocusDown(View currentView);
    }
}
