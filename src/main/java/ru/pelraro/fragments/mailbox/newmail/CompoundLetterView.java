/*
 * Recipient field of the compose screen, built on EditableLetterView. Each address is a chip
 * inflated from bubbleLayout, with a label on the left, an add button on the right and an
 * AutoCompleteTextView for typing. setAdapter creates the input view if there is none and wires
 * suggestion clicks; clicked contacts become chips through addItem, and bindChip, onChipRemoved
 * and removeLastItem add or remove each chip's address in the AddressBookAdapter. Selecting a chip
 * shows a PopupWindow with its full address and swaps the chip's avatar for a close icon until the
 * popup is hidden. A global layout listener tracks keyboard height for the popup's touch handling
 * and rebuilds the input's touch delegate.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ImageLoader;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.RecipientSelectionListener;
import ru.pelraro.fragments.view.CropImageView;
import ru.pelraro.mailapp.StyleableAttrs;
import ru.pelraro.mailbox.addressbook.AddressBookAdapter;
import ru.pelraro.mailbox.addressbook.AddressBookContact;
import ru.pelraro.mailbox.addressbook.AddressBookEmail;
import ru.pelraro.uikit.utils.ViewTouchAreaUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.address.ParsedAddress;
import ru.pelraro.view.letterview.CompoundAutoCompleteTextView;
import ru.pelraro.view.letterview.EditableLetterView;

/**
 * This view represents a recipients field when composing a letter.
 */
@LogConfig(logTag = "CompoundLetterView", logLevel = Level.D)
@SuppressLint({"ResourceAsColor", "NewApi"})
public class CompoundLetterView extends EditableLetterView {

    private static final Log LOG = Log.getLog(CompoundLetterView.class);

    // Called by ContentWatcher only when the input text differs from the text at the last
    // notification.
    public interface OnLetterChangedListener {
        void onLetterChanged(@NonNull CompoundLetterView letterView);
    }

    // Layout resource inflated for every chip in createItemView. Its root is cast to BubbleView in
    // bindChip, so that layout's root must be a BubbleView.
    private int bubbleLayout;
    // Layout inflated in setAdapter only when no edit text has been installed yet; its root must
    // be a CompoundAutoCompleteTextView.
    private int autoCompleteLayout;

    private OnAddClickListener addButtonListener;

    // View id passed to setDropDownAnchor, so the suggestion list is positioned against that view
    // rather than the input itself.
    private int dropDownAnchorId;
    // Non-null only between showBubblePopup and hideBubblePopup; isBubbleShowing checks both null
    // and isShowing.
    private PopupWindow bubblePopup;
    private String labelText = "";
    private RecipientSelectionListener selectionListener;
    private LayoutInflater inflater;
    // rootHeight, keyboardHeight and keyboardVisible are written only by globalLayoutListener and
    // read by PopupTouchListener.isOutsideTouch.
    private int rootHeight;
    private int keyboardHeight;
    private boolean keyboardVisible = false;
    // Avatar drawable of the selected chip, held while the close icon replaces it; hideBubblePopup
    // puts it back.
    private Drawable savedIcon;
    @Nullable
    private OnLetterChangedListener changeListener;
    private final ContentWatcher textWatcher = new ContentWatcher();
    // The keyboard height is estimated as the root height minus the visible frame height. For
    // example, a root of 1920 and a frame of 0..1100 give 820, and 820 > 1920 / 3 = 640 marks the
    // keyboard as visible. Each pass also rebuilds the touch delegate.
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            View view = CompoundLetterView.this.getRootView();
            view.getWindowVisibleDisplayFrame(r);
            CompoundLetterView.this.rootHeight = view.getRootView().getHeight();
            CompoundLetterView.this.keyboardHeight = CompoundLetterView.this.rootHeight - (r.bottom - r.top);
            CompoundLetterView.this.keyboardVisible = CompoundLetterView.this.keyboardHeight > CompoundLetterView.this.rootHeight / 3;
            updateTouchDelegate();
        }
    };
    // Id from attribute index 3. A value of 0 means none was given, and applyViewId then leaves
    // the input's id unchanged.
    private int viewId;
    OnClickListener addClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (addButtonListener != null) {
                addButtonListener.onAddClick();
            }
        }
    };
    // When the selected chip finishes a CHANGE_DISAPPEARING transition while its popup is up, the
    // popup is hidden and shown again. This anchors it at the chip's new position. hideBubblePopup
    // unregisters the layout listener, and showBubblePopup registers it again.
    LayoutTransition.TransitionListener transitionListener = new LayoutTransition.TransitionListener() {

        @Override
        public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

        }

        @Override
        public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

            if (transitionType == LayoutTransition.CHANGE_DISAPPEARING) {
                ViewGroup autoCompleteTextView = (ViewGroup) getSelectedBubble();
                if (view.equals(autoCompleteTextView)) {
                    if (getSelectedView() != null) {
                        if (isBubbleShowing()) {
                            hideBubblePopup();
                            showBubblePopup(autoCompleteTextView);
                        }
                    }

                }
            }

        }
    };

    // Suggestion clicks branch on the item type. A contact is added as a chip with its email and
    // name, while an AddressBookEmail is only handed to selectionListener, if one is set, and adds
    // no chip here.
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListAdapter adapter = getAutoCompleteView().getAdapter();
            if (adapter != null) {
                Object item = adapter.getItem(position);
                if (item instanceof AddressBookContact) {
                    final AddressBookContact contact = (AddressBookContact) item;
                    addItem(new FromEmailChip(contact.email, contact.name));
                } else if (item instanceof AddressBookEmail) {
                    AddressBookEmail email = (AddressBookEmail) item;
                    if (null != selectionListener) {
                        selectionListener.onRecipientSelected(email.getValue());
                    }
                }
            }
        }
    };

    /**
     * Method bindItemView.
     *
     * @param item FromEmailChip
     * @param view View
     * @see ru.pelraro.view.letterview.EditableLetterView#bindItemView(Object, View)
     */

    @Override
    protected void bindItemView(Object item, View view) {
        // The cast holds for items made by createItem, which always returns a FromEmailChip.
        bindChip((FromEmailChip) item, view);
    }

    /**
     * Method createItem.
     *
     * @param item String
     * @return FromEmailChip
     * @see ru.pelraro.view.letterview.EditableLetterView#createItem(String)
     */

    @Override
    public Object createItem(String item) {
        // createRecipient removes soft hyphens (U+00AD) before building the chip, so they never
        // reach the stored address.
        return createRecipient(item);
    }

    /**
     * Method containsItem.
     *
     * @param item Object
     * @return boolean
     */

    @Override
    public boolean containsItem(Object item) {
        // The match is by address, through containsRecipient, and not by display name.
        return containsRecipient((FromEmailChip) item);
    }

    /**
     * Method getEditText.
     *
     * @return EditText
     * @see ru.pelraro.view.letterview.EditableLetterView#getEditText()
     */

    @Override
    public EditText getEditText() {
        return getAutoCompleteView();
    }

    // Attributes must be read before init, because initViews sets the label from labelText.
    @SuppressLint("NewApi")
    public CompoundLetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
        init(context);
    }

    public CompoundLetterView(Context context) {
        this(context, null);
    }

    public CompoundLetterView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.compoundLetterViewStyle);
    }

    public void setOnChangeListener(@Nullable OnLetterChangedListener listener) {
        this.changeListener = listener;
    }

    // onSizeChanged can run many times, so the contains check keeps the transition listener from
    // being added twice to the same LayoutTransition.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LayoutTransition transition = getLayoutTransition();
        if (transition != null) {
            if (!transition.getTransitionListeners().contains(transitionListener)) {
                transition.addTransitionListener(transitionListener);
            }
        }
    }

    // The inflater must be set before setAdapter or createItemView use it. The global layout
    // listener registered here is later removed by hideBubblePopup and re-added by
    // showBubblePopup.
    private void init(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This listener is removed in hideBubblePopup and registered again in showBubblePopup.
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        initViews();
    }

    private void applyViewId() {
        if (viewId != 0)
            getAutoCompleteView().setId(viewId);
    }

    public void setContactClickListener(RecipientSelectionListener listener) {
        this.selectionListener = listener;
    }

    // The result is null until setEditText has run, either directly or through setAdapter.
    public AutoCompleteTextView getAutoCompleteView() {
        return (AutoCompleteTextView) super.getEditText();
    }

    // This does nothing if the input view has not been created yet, so the height is not
    // remembered for a later input.
    public void setDropDownHeight(int dropDownHeight) {
        AutoCompleteTextView autoCompleteView = getAutoCompleteView();
        if (autoCompleteView != null) {
            autoCompleteView.setDropDownHeight(dropDownHeight);
        }
    }

    // Builds the fixed side views: a label on the left and an add button on the right that
    // forwards clicks to addButtonListener. ViewTouchAreaUtils then enlarges the button's touch
    // area.
    private void initViews() {

        TextView leftLabel = createLeftLabel();
        leftLabel.setText(labelText);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        leftLabel.setLayoutParams(layoutParams);

        AppCompatImageButton addButton = new AppCompatImageButton(getContext(), null, R.style.mapp_contact_button);
        addButton.setId(R.id.users_icon);
        addButton.setImageResource(R.drawable.ic_action_add_contrast);
        addButton.setBackgroundResource(R.drawable.selectable_item_bg_borderless);
        addButton.setOnClickListener(addClickListener);

        setLeftView(leftLabel);
        setRightView(addButton);

        ViewTouchAreaUtils.expandTouchArea(addButton, 0, 1000, 1000, 0);
    }

    public void setButtonVisible(boolean state) {
        // INVISIBLE rather than GONE, so the button keeps its space and the layout does not shift.
        getRightView().setVisibility(state ? VISIBLE : INVISIBLE);
    }

    // The input's hit rect is widened rightward by its right padding plus the button's width and
    // left padding, and its top is raised to the button's top. For example, a right edge of 600
    // with padding 8, button width 48 and padding 12 becomes 668. Taps in that area are routed to
    // the input through its parent's TouchDelegate.
    private void updateTouchDelegate() {
        View autoComplete = getAutoCompleteView();
        View addButton = getRightView();
        Rect delegateArea = new Rect();
        autoComplete.getHitRect(delegateArea);
        delegateArea.right += autoComplete.getPaddingRight() + addButton.getWidth() + addButton.getPaddingLeft();
        delegateArea.top = addButton.getTop();
        TouchDelegate touchDelegate = new TouchDelegate(delegateArea, autoComplete);
        ((View) autoComplete.getParent()).setTouchDelegate(touchDelegate);
    }

    private TextView createLeftLabel() {
        TextView leftLabel = new TextView(
                new ContextThemeWrapper(getContext(), R.style.compound_letter_view_left_label));
        leftLabel.setTextAppearance(getContext(), R.style.mapp_mailview_label);
        return leftLabel;
    }

    // The bound matches what AutoCompleteTextView.setAdapter needs for filtering. The input is
    // inflated from autoCompleteLayout on the first call only, and setEditText then sets its IME
    // flag and id.
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        if (getAutoCompleteView() == null) {
            CompoundAutoCompleteTextView autoComplete = (CompoundAutoCompleteTextView) inflater.inflate(autoCompleteLayout, null);
            setEditText(autoComplete);
        }
        getAutoCompleteView().setOnItemClickListener(itemClickListener);
        getAutoCompleteView().setDropDownAnchor(dropDownAnchorId);
        getAutoCompleteView().setAdapter(adapter);
        getAutoCompleteView().addTextChangedListener(textWatcher);
    }

    public void setAddListener(OnAddClickListener addButtonListener) {
        this.addButtonListener = addButtonListener;
    }

    // Attribute indices are 4 label, 2 drop-down anchor, 0 input layout, 1 chip layout and 3 input
    // id. Every value except the label has a default.
    public void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableAttrs.compoundLetterViewAttrs, defStyle, 0);
        try {
            labelText = ta.getString(4);
            dropDownAnchorId = ta.getResourceId(2, R.id.gray_line_divider_1);
            autoCompleteLayout = ta.getResourceId(0, R.layout.new_mail_autocomplete);
            bubbleLayout = ta.getResourceId(1, R.layout.bubble_item);
            viewId = ta.getResourceId(3, 0);
        } finally {
            ta.recycle();
        }
    }

    // Each ParsedAddress is rendered with its toString and joined with ", ".
    public String getRecipientsText() {
        return TextUtils.join(", ", getRecipients());
    }

    // Each chip after getFirstItemIndex, except the input child, gives one entry: the display text
    // as the personal name and the tag as the address. When the name equals the address, the name
    // is dropped. Input text that parses to something non-empty is appended as an address with no
    // name.
    public List<ParsedAddress> getRecipients() {
        ArrayList<ParsedAddress> recipients = new ArrayList<ParsedAddress>();
        for (int i = getFirstItemIndex(); i < getChildCount(); i++) {
            if (!isInputChild(i)) {
                TextView textView = (TextView) getChildAt(i).findViewById(R.id.text);
                if (null != textView) {
                    String personal = textView.getText().toString();
                    String address = (String) textView.getTag();
                    if (personal.equals(address)) {
                        personal = null;
                    }
                    recipients.add(new ParsedAddress(personal, address, null));
                }
            }
        }
        String pending = getTextParser().parse(getAutoCompleteView().getText()
                .toString());
        if (!TextUtils.isEmpty(pending)) {
            recipients.add(new ParsedAddress(null, pending, null));
        }
        return recipients;
    }

    public String getPendingText() {
        // The raw input text goes through getTextParser; the result is what getRecipients and
        // getRecipientAddresses append as the uncommitted address.
        return getTextParser().parse(getAutoCompleteView().getText().toString());
    }

    // This undoes bindChip's addAddress for the removed chip, whose address is read from the text
    // view's tag.
    @Override
    public void onChipRemoved(View view) {
        super.onChipRemoved(view);
        TextView name = (TextView) view.findViewById(R.id.text);
        AddressBookAdapter adapter = (AddressBookAdapter) getAutoCompleteView().getAdapter();
        if (adapter != null) {
            adapter.removeAddress((String) name.getTag());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onChipClicked(View view) {
        // The popup is hidden first, so the chip's avatar is restored before the superclass
        // handles the click.
        hideBubblePopup();
        super.onChipClicked(view);
    }

    // The text view's tag is where every reader in this class finds the chip's address. The chip
    // is flagged invalid when the address fails Authenticator.EMAIL_VALIDATOR, and the address is
    // then added to the adapter.
    protected void bindChip(FromEmailChip user, View v) {
        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(user.name);
        text.setTag(user.address);
        CropImageView icon = (CropImageView) v.findViewById(R.id.left_icon);
        ImageLoader.from(getContext()).forAddress(user.address).loadInto(icon, user.name, getContext());

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.composite_short_fade_in_anim);
        v.startAnimation(anim);

        setBubbleInvalid(user.address, (BubbleView) v);

        AddressBookAdapter adapter = (AddressBookAdapter) getAutoCompleteView().getAdapter();
        if (adapter != null) {
            adapter.addAddress(user.address);
        }
    }

    public boolean isEmpty() {
        // The result is true only when no child remains at or after getFirstItemIndex and the
        // pending text parses to empty.
        int itemCount = getChildCount() - getFirstItemIndex();
        return itemCount <= 0 && TextUtils.isEmpty(getPendingText());

    }

    @Override
    protected View createItemView() {
        // The chip is inflated without a parent; EditableLetterView adds it to this view.
        return inflater.inflate(bubbleLayout, null);
    }

    // Compares the chip address with each chip's tag using String.equals, so the match is exact
    // and case-sensitive. The input child is skipped.
    public boolean containsRecipient(FromEmailChip user) {
        for (int i = getFirstItemIndex(); i < getChildCount(); i++) {
            if (!isInputChild(i)) {
                TextView textView = (TextView) getChildAt(i).findViewById(R.id.text);
                String address = (String) textView.getTag();
                if (user.address.equals(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    public FromEmailChip createRecipient(String userValue) {
        return new FromEmailChip(userValue.replace("\u00AD", ""));
    }

    private void setBubbleInvalid(String userValue, BubbleView item) {
        item.setInvalid(!Authenticator.EMAIL_VALIDATOR.isValid(userValue));
    }

    public interface OnAddClickListener {
        void onAddClick();
    }

    // Same walk as getRecipients, but only the tag addresses are collected, with the pending text
    // appended last.
    public ArrayList<String> getRecipientAddresses() {
        ArrayList<String> addresses = new ArrayList<String>();
        for (int i = getFirstItemIndex(); i < getChildCount(); i++) {
            // Like getRecipients, this loop skips the input child.
            if (!isInputChild(i)) {
                TextView textView = (TextView) getChildAt(i).findViewById(R.id.text);
                String address = (String) textView.getTag();
                addresses.add(address);
            }
        }

        String pending = getPendingText();
        if (!TextUtils.isEmpty(pending)) {
            addresses.add(pending);
        }

        return addresses;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Children are toggled first so the chips, label, button and input match this view's own
        // enabled state.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    // Matches on the displayed text, not the tag, then writes the replacement as both text and tag
    // and reloads the avatar for it.
    public void replaceRecipient(String address, String replacement) {
        for (int i = getFirstItemIndex(); i < getChildCount(); i++) {
            View chip = getChildAt(i);
            TextView text = (TextView) chip.findViewById(R.id.text);
            CropImageView icon = (CropImageView) chip.findViewById(R.id.left_icon);
            if (address.equals(text.getText().toString())) {
                text.setText(replacement);
                text.setTag(replacement);
                ImageLoader.from(getContext()).forAddress(replacement).loadInto(icon, replacement, getContext());
            }
        }
    }

    // Removes only the last child, and only if it lies at or after getFirstItemIndex. For a chip,
    // its address is read from the tag before removal and then dropped from the adapter; if the
    // last child is the input, it is removed without touching the adapter.
    public void removeLastItem() {
        int i = getChildCount() - 1;
        if (i >= getFirstItemIndex()) {
            if (!isInputChild(i)) {
                String tag = getChildAt(i).findViewById(R.id.text).getTag().toString();
                removeView(getChildAt(i));
                AddressBookAdapter adapter = (AddressBookAdapter) getAutoCompleteView().getAdapter();
                if (adapter != null) {
                    adapter.removeAddress(tag);
                }
            } else {
                removeView(getChildAt(i));
            }
        }
    }

    @Override
    public void clearAll() {
        // The count is taken once, so the loop calls removeLastItem exactly that many times even
        // as the children shrink.
        int size = getItemCount();
        for (int i = 0; i < size; i++) {
            removeLastItem();
        }
    }

    @Override
    protected void showBubbleFor(ViewGroup bubble) {
        // This does nothing while another chip is selected, so at most one popup exists.
        if (getSelectedView() == null) {
            super.showBubbleFor(bubble);
            showBubblePopup(bubble);
        }
    }

    @Override
    protected void onItemUnselected(View selected) {
        // hideBubblePopup runs before the superclass because it uses getSelectedView to find the
        // chip whose avatar it restores.
        hideBubblePopup();
        super.onItemUnselected(selected);
    }

    @Nullable
    @Override
    protected View getSelectedView() {
        return super.getSelectedView();
    }

    @Override
    public void setEditText(EditText editText) {

        // The flag stops the keyboard from switching to a full-screen extract editor. applyViewId
        // runs after super.setEditText because it reaches the new input through
        // getAutoCompleteView.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        super.setEditText(editText);
        applyViewId();
    }

    private void showBubblePopup(ViewGroup parent) {
        ViewTreeObserver observer = getRootView().getViewTreeObserver();
        // Removing before adding keeps the listener registered only once. The direct call then
        // refreshes the keyboard metrics and touch delegate at once, without waiting for the next
        // layout.
        observer.removeOnGlobalLayoutListener(globalLayoutListener);
        observer.addOnGlobalLayoutListener(globalLayoutListener);
        globalLayoutListener.onGlobalLayout();
        CropImageView iconLeft = (CropImageView) parent.findViewById(R.id.left_icon);
        savedIcon = iconLeft.getDrawable();
        TextView text = (TextView) parent.findViewById(R.id.text);

        TextView popupView = (TextView) inflater.inflate(R.layout.bubble_popup, null);
        bubblePopup = new PopupWindow(getContext());
        iconLeft.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_close_small, null));
        iconLeft.setCropToFit(false);

        String tag = text.getTag().toString();
        if (text.getTag() != null) {
            popupView.setText(tag);
        }
        // The popup is sized to the measured text, since UNSPECIFIED lets the view take its
        // natural size.
        popupView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        fixPopupScrollListener(bubblePopup);
        bubblePopup.setOutsideTouchable(true);
        bubblePopup.setContentView(popupView);
        bubblePopup.setWidth(popupView.getMeasuredWidth());
        bubblePopup.setHeight(popupView.getMeasuredHeight());
        bubblePopup.setBackgroundDrawable(new BitmapDrawable(getResources()));

        int top_margin = (int) getResources().getDimension(R.dimen.bubble_popup_top_margin);
        // The popup is placed under the chip, offset down by bubble_popup_top_margin; the touch
        // interceptor is attached once it is showing.
        bubblePopup.showAsDropDown(parent, 0, top_margin);
        bubblePopup.setTouchInterceptor(new PopupTouchListener(parent));
    }

    private boolean isBubbleShowing() {
        return bubblePopup != null && bubblePopup.isShowing();
    }

    // Restores the selected chip's avatar and crop mode, unregisters the layout listener and drops
    // the popup. It does nothing when no popup is showing.
    private void hideBubblePopup() {
        if (isBubbleShowing()) {
            View parent = getSelectedView();
            if (parent != null) {
                CropImageView icon = (CropImageView) parent.findViewById(R.id.left_icon);
                icon.setImageDrawable(savedIcon);
                icon.setCropToFit(true);
            }
            getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            bubblePopup.dismiss();
            bubblePopup = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hiding here dismisses the popup and unregisters the layout listener before this view
        // leaves the window.
        hideBubblePopup();
        super.onDetachedFromWindow();
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    // lastText is updated only when a listener exists and the text has changed, so setting the
    // same text again does not notify.
    private class ContentWatcher implements TextWatcher {

        private String lastText = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (changeListener != null && !lastText.equals(s.toString())) {
                changeListener.onLetterChanged(CompoundLetterView.this);
                lastText = s.toString();
            }
        }
    }

    // An ACTION_OUTSIDE touch on the anchor chip dismisses the popup and counts as a chip click.
    // Any other outside touch unselects the chip unless isOutsideTouch excludes it, and outside
    // events are always consumed. An ACTION_DOWN inside the popup also dismisses it and counts as
    // a chip click, but is not consumed.
    class PopupTouchListener implements View.OnTouchListener {

        View anchor;

        public PopupTouchListener(View anchor) {
            this.anchor = anchor;
        }

        private boolean isOutsideTouch(MotionEvent motionEvent) {
            // A touch counts as excluded when its raw position is (0, 0), or when the keyboard is
            // visible and the touch lies below rootHeight - keyboardHeight. For example, with 1920
            // and 820 that means y > 1100.
            return (motionEvent.getRawX() == 0 && motionEvent.getRawY() == 0) ||
                    (keyboardVisible && motionEvent.getRawY() > rootHeight - keyboardHeight);
        }

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {

            if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                boolean onAnchor = getViewRect(anchor).contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                if (onAnchor) {
                    bubblePopup.dismiss();
                    onChipClicked(anchor);
                } else if (!isOutsideTouch(motionEvent)) {
                    onItemUnselected(anchor);
                }
                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                bubblePopup.dismiss();
                onChipClicked(anchor);
                return false;
            }
            return false;
        }
    }

    // Runs only below ICE_CREAM_SANDWICH. Through reflection it wraps PopupWindow's private scroll
    // listener so the original runs only while the weakly held anchor still exists. Any reflection
    // failure is printed and the popup keeps its original listener.
    private void fixPopupScrollListener(final PopupWindow popupWindow) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                final Field anchorField = PopupWindow.class.getDeclaredField("mAnchor");
                anchorField.setAccessible(true);
                final Field popupListenerField = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
                popupListenerField.setAccessible(true);
                final ViewTreeObserver.OnScrollChangedListener scrollChangedListener
                        = (ViewTreeObserver.OnScrollChangedListener) popupListenerField.get(popupWindow);
                popupListenerField.set(popupWindow, new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        try {
                            WeakReference<View> anchorWeak = (WeakReference<View>) anchorField.get(popupWindow);
                            if (anchorWeak != null && anchorWeak.get() != null) {
                                scrollChangedListener.onScrollChanged();
                            }
                        } catch (IllegalAccessException ignored) {
                            ignored.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Builds the view's rect in screen coordinates so it can be compared with the raw event
    // positions in PopupTouchListener.
    private Rect getViewRect(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    }

}
