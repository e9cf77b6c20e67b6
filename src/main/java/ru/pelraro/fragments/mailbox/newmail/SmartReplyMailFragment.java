/*
 * Reply variant for smart replies that keeps the original message's To and CC as recipients
 * instead of computing reply or reply-all addresses. newInstance3 builds the arguments without
 * explicit content types and adds the smart reply parameters under the same key ReplyMailFragment
 * reads.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.SmartReplyFragmentParams;
import ru.pelraro.share.NewMailParameters;

public class SmartReplyMailFragment extends ReplyMailFragment {
	@Override
	protected String getToText() {
		return mailMessageContent.getTo();
	}

	@Override
	protected String getCcText() {
		return mailMessageContent.getCC();
	}

	public static ReplyMailFragment newInstance3(NewMailParameters newMailParameters, SmartReplyFragmentParams smartReplyParams) {
		ReplyMailFragment fragment = new SmartReplyMailFragment();
        Bundle args = createArguments(newMailParameters);
        args.putSerializable("extra_smart_reply_params", smartReplyParams);
        fragment.setArguments(args);
        return fragment;
    }
}
