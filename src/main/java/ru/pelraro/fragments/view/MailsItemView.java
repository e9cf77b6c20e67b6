/*
 * A mail list row built on the shared mail-row base class. Children are stored in fields by id as
 * they are added, then measured and laid out as a status and metadata row plus a separate subject
 * row. Measuring handles the subject row first, but layout puts the metadata row on top and the
 * subject below it, skipping the subject when it is GONE. Public getters expose the stored views,
 * and subclasses extend registerChild, getChildViews, measureContent and layoutRow to add more
 * rows.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.List;

public class MailsItemView extends AbstractMailsItemView {

    private View checkbox;

    private View unread;

    private View reply;

    private View forward;

    private View sender;

    private View folder;

    private View important;

    private View date;

    private View attach;

    private View flag;

    private View transactionIcon;

    public MailsItemView(Context context) {
        this(context, null);
    }

    public MailsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Each child added through this overload is stored by id before the base class attaches
        // it.
        registerChild(child);
        super.addView(child, params);
    }

    @Override
    protected void registerChild(View view) {
        // A later child with a recognised id replaces the earlier reference; unknown ids go to the
        // base registration.
        switch (view.getId()) {
            case (R.id.attach):
                attach = view;
                break;
            case (R.id.checkbox):
                checkbox = view;
                break;
            case (R.id.date):
                date = view;
                break;
            case (R.id.flag):
                flag = view;
                break;
            case (R.id.folder):
                folder = view;
                break;
            case (R.id.forward):
                forward = view;
                break;
            case (R.id.important):
                important = view;
                break;
            case (R.id.reply):
                reply = view;
                break;
            case (R.id.sender):
                sender = view;
                break;
            case (R.id.transaction_icon):
                transactionIcon = view;
                break;
            case (R.id.unread):
                unread = view;
                break;
            default:
                super.registerChild(view);
        }
    }

    @Override
    protected void measureContent(int width) {
        // The subject row is measured before the metadata row, while layoutRow places it below;
        // both methods list the same ten metadata views in the same order.
        layoutAction(width);

        measureRow(width, AbstractMailsItemView.ChildRow.of(AbstractMailsItemView.MeasuredChild.of(unread),
                AbstractMailsItemView.MeasuredChild.of(reply),
                AbstractMailsItemView.MeasuredChild.of(forward),
                AbstractMailsItemView.MeasuredChild.of(sender).markMeasured(),
                AbstractMailsItemView.MeasuredChild.of(folder),
                AbstractMailsItemView.MeasuredChild.of(transactionIcon),
                AbstractMailsItemView.MeasuredChild.of(attach),
                AbstractMailsItemView.MeasuredChild.of(important),
                AbstractMailsItemView.MeasuredChild.of(date),
                AbstractMailsItemView.MeasuredChild.of(flag)));
    }

    protected void layoutAction(int width) {
        // Measures the subject alone as a one-child row; layout of that row happens in
        // measureAction.
        measureRow(width, AbstractMailsItemView.ChildRow.of(AbstractMailsItemView.MeasuredChild.of(getSubject()).markMeasured()));
    }

    @Override
    protected int layoutRow(int width, int top) {
        // The metadata row starts at the given top; its bottom becomes the top of the subject row.
        int bottom = layoutViews(width, top, 3,
                unread,
                reply,
                forward,
                sender,
                folder,
                transactionIcon,
                attach,
                important,
                date,
                flag
        );

        // A GONE subject takes no vertical space, so a subclass row added after this one starts
        // right under the metadata row.
        if (getSubject().getVisibility() != GONE)
            bottom = measureAction(width, bottom);

        return bottom;
    }

    protected int measureAction(int width, int top) {
        // Lays out the subject as a single-view row starting at top and returns its bottom.
        return layoutViews(width, top, 0,
                getSubject()
        );
    }

    @Override
    protected List<View> getChildViews() {
        // Adds the sender to the base list of child views.
        List<View> views = super.getChildViews();
        views.add(sender);
        return views;
    }

    @Override
    protected int offsetPositive(int width, int height) {
        // Only the width is used; SnippetMailsItemView overrides this to return width + height.
        return width;
    }

    @Override
    protected View getContent() {
        // The checkbox is reported to the base class as this row's content view.
        return checkbox;
    }

    /**
     * Returns the unread view.
     */
    public View getUnread() {
        return unread;
    }

    /**
     * Each getter returns the view stored by registerChild, or null if no child with that id was
     * added.
     */
    public View getReply() {
        return reply;
    }

    public View getForward() {
        return forward;
    }

    public View getSender() {
        return sender;
    }

    public View getFolder() {
        return folder;
    }

    public View getImportant() {
        return important;
    }

    public View getDate() {
        return date;
    }

    public View getAttach() {
        return attach;
    }

    public View getFlag() {
        return flag;
    }

    public View getTransactionIcon() {
        return transactionIcon;
    }
}
