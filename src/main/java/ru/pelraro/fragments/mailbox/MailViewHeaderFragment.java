/*
 * A mail header variant with its own layouts for the from/to/sent block and the hidden block,
 * binding the To row to the primary letter view and From and Cc to the secondary and tertiary
 * views. The attach and footer views are hidden when Cc or To, respectively, is empty, and the
 * primary view is compacted while the hidden block is not visible.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

public class MailViewHeaderFragment extends MailViewFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.mailview_header_from_to_sent;
    }

    @Override
    protected int getHiddenLayoutId() {
        return R.layout.hidden_block_from_to_sent;
    }

    @Override
    protected void bindFromAddress(HeaderInfo<?> info, boolean noTo) {
        // With no To, an inflated label showing the empty-recipient text is passed to the row;
        // otherwise the row gets null.
        View toSubject = noTo ? handleContentHeight(R.string.to_is_empty) : null;
        findToBlock();
        setupRecipientRow(getLetterViewPrimary(), info.getTo(), R.string.mailbox_to, getHeaderView(), toSubject);
    }

    @Override
    protected void bindRecipientFields() {
        final int attachVisibility, footerVisibility;
        // Without header info nothing is bound and the visibilities stay as they were.
        if (getHeaderInfo() != null) {
            findFromBlock();
            bindAddressBlock(getLetterViewSecondary(), getHeaderInfo().getFrom(), R.string.mailbox_from);
            findCcBlock();
            bindAddressBlock(getLetterViewTertiary(), getHeaderInfo().getCC(), R.string.mailbox_cc);
            findCcDivider();
            // An empty or null Cc hides the attach view.
            attachVisibility = TextUtils.isEmpty(getHeaderInfo().getCC()) ? View.GONE : View.VISIBLE;
            getAttachView().setVisibility(attachVisibility);
            findToDivider();
            footerVisibility = TextUtils.isEmpty(getHeaderInfo().getTo()) ? View.GONE : View.VISIBLE;
            getFooterView().setVisibility(footerVisibility);
        }
    }

    private View handleContentHeight(@StringRes int stringResource) {
        // Inflated with no parent; setupRecipientRow receives it to place.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.mailview_header_to_label, null);
        ((TextView) view.findViewById(R.id.label)).setText(stringResource);
        return view;
    }

    @Override
    protected boolean updateHiddenBlock(boolean visible) {
        // Only when the parent reports a change does the primary view switch mode: compact when
        // the block is hidden, full when it is shown.
        if (super.updateHiddenBlock(visible)) {
            getLetterViewPrimary().setCompact(visible ? false : true);
            getLetterViewPrimary().invalidate();
            return true;
        } else {
            return false;
        }
    }
}
