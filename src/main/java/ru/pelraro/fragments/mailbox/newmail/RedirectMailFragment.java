/*
 * Sets up a compose screen that redirects an existing message unchanged to new recipients.
 * createWebView hides the reply buttons, body editor, copy and blind-copy rows, some dividers and
 * the attach button. It keeps the recipient field editable and shows a gray overlay over the area
 * below a divider. fillFromMessage loads the original message and attachments through the base
 * class, then clears every recipient array and hides the body editor. Sending uses the REDIRECT
 * type with the original message's id from its header.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.DefaultMoneyCardAdapter;
import ru.pelraro.fragments.adapter.MoneyCardAdapter;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.utils.address.ParsedAddress;

public class RedirectMailFragment extends BaseNewMailFragment {
	public static RedirectMailFragment newInstance(NewMailParameters newMailParameters) {
		RedirectMailFragment fragment = new RedirectMailFragment();
		fragment.setArguments(
                createArguments(newMailParameters, SelectMailContent.ContentType.HTML, SelectMailContent.ContentType.PLAIN_TEXT));
		return fragment;
	}

    private View grayOut;

    @Override
    public View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view =  super.createWebView(inflater, container, savedInstanceState);
        view.findViewById(R.id.reply_buttons).setVisibility(View.GONE);
        view.findViewById(R.id.mailbox_create_new_body).setVisibility(View.GONE);
        view.findViewById(R.id.copy).setVisibility(View.GONE);
        view.findViewById(R.id.blind_copy).setVisibility(View.GONE);
        view.findViewById(R.id.copy_blind_copy).setVisibility(View.GONE);
        view.findViewById(R.id.gray_line_divider_1).setVisibility(View.GONE);
        view.findViewById(R.id.gray_line_divider_4).setVisibility(View.GONE);


        view.findViewById(R.id.add_attach_btn).setVisibility(View.GONE);
        // The recipient field and its edit and delete buttons stay enabled, so in this view the
        // user can enter the new addresses after fillFromMessage clears the original ones.
        toView.setEnabled(true);
        getEditButton().setEnabled(true);
        getDeleteButton().setEnabled(true);


        final View dividerView = view.findViewById(R.id.gray_line_divider_5);
        grayOut = view.findViewById(R.id.gray_out);
        grayOut.setVisibility(View.VISIBLE);

        // keeps the gray overlay aligned below the divider
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                final Rect divider = new Rect();
                Rect parent = new Rect();
                view.getGlobalVisibleRect(parent);
                dividerView.getGlobalVisibleRect(divider);
                // The offset is the divider's distance from the root's top in screen coordinates.
                // For example, a root at y=100 and a divider at y=340 give top 240, so the overlay
                // starts at the divider.
                final int top = divider.top - parent.top;
                grayOut.setTop(top);
                // Returning true lets every draw go ahead; the listener is never removed, so the
                // overlay position is recomputed before each frame.
                return true;
            }
        });

        return view;
    }

    @Override
    ViewState restoreState(Bundle savedInstanceState) {
        // Ignores the saved state and always reports the view as opened.
        return ViewState.OPENED;
    }

	@Override
	protected MoneyCardAdapter createAttachmentsAdapter() {
		// The adapter starts with an empty list, and its click, long-click and money-card
		// listeners do nothing, so attachments are shown but cannot be acted on.
		final MoneyCardAdapter moneyCardAdapter = new DefaultMoneyCardAdapter(getActivity(),
				new ArrayList<>(), dataManager, new DefaultMoneyCardAdapter.ActionListener() {
			@Override
			public void onItemClick(int position) {}

			@Override
			public void onItemLongClick(int position) {}
		}, new MoneyCardAdapter.MoneyCardListener() {
			@Override
			public void onMoneyCardClick(int position) {}
		});
		return moneyCardAdapter;
	}

	@Override
	public boolean isEmptyDraft() {
		// Reports the draft as empty whatever it contains.
		return true;
	}

	@Override
	protected boolean isSmartReplyAllowed() {
		return false;
	}

	@Override
	protected void fillFromMessage() {
		super.fillFromMessage();
        fillAttachments();
        // Replaced after super.fillFromMessage so the redirect starts with no addresses from the
        // original message; the arrays are empty rather than null.
        toAddresses = new ParsedAddress[0];
        ccAddresses = new ParsedAddress[0];
        bccAddresses = new ParsedAddress[0];
        bodyEdit.setVisibility(View.GONE);
	}

    @Override
    protected boolean isBodyEditable() {
        return true;
    }

    @Override
    public HtmlBodyFactory getBodyFactory() {
        // Returns the fixed redirect factory on every call instead of a cached one.
        return createBodyFactory();
    }

    @Override
    protected void fillEditBody() {
    }

    @NonNull
    @Override
    protected HtmlBodyFactory createBodyFactory() {
        return HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REDIRECT;
    }

    @Override
	protected SendMessageType getSendMessageType() {
		return SendMessageType.REDIRECT;
	}

	@Override
	protected String getMessageId() {
		return getHeaderInfo().getMailMessageId();
	}
}
