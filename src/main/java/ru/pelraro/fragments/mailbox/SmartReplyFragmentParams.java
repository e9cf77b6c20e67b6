package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

/**
 * What a reply screen knows of the smart replies (suggested short answers) of the message it
 * answers: whether there were any, whether the user opened the reply by picking one, and whether
 * the user saw them.
 */
public class SmartReplyFragmentParams implements Serializable {

    private static final long serialVersionUID = 6409170519866361544L;

    private final boolean hasSmartReply;
    private final boolean launchFromSmartReply;
    private final boolean viewedSmartReply;

    public SmartReplyFragmentParams(boolean hasSmartReply, boolean launchFromSmartReply, boolean viewedSmartReply) {
        this.hasSmartReply = hasSmartReply;
        this.launchFromSmartReply = launchFromSmartReply;
        this.viewedSmartReply = viewedSmartReply;
    }

    public boolean hasSmartReply() {
        return hasSmartReply;
    }

    public boolean isLaunchFromSmartReply() {
        return launchFromSmartReply;
    }

    public boolean beenViewedSmartReply() {
        return viewedSmartReply;
    }
}
