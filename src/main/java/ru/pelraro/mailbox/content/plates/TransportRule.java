/*
 * Hides a plate that has a mark-all-as-read button when the current mailbox profile does not use
 * HTTP transport. It allows showing in every other case, including any plate without such a
 * button. Events are ignored.
 */
package ru.pelraro.mailbox.content.plates;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.CustomPlateInfo;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.CustomPlateButtonAction;
import ru.pelraro.presentation.EventsAcceptor;

public class TransportRule implements ShowRule {

    private final CustomPlateInfo mCustomPlateInfo;

    public TransportRule(CustomPlateInfo customPlateInfo) {
        mCustomPlateInfo = customPlateInfo;
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        // Nothing to do here
    }

    @Override
    public boolean canBeShown(Context context) {
        return isTransportSupported(context, mCustomPlateInfo);
    }

    private boolean isTransportSupported(Context context, CustomPlateInfo plateInfo) {
        // A missing profile gives a null transport type, which is not HTTP and so is treated like
        // any non-HTTP transport. Example: a plate with POSTPONE and MARK_ALL_AS_READ buttons is
        // hidden under a null transport but shown under HTTP.
        if (getTransportType(context) != MailboxProfile.TransportType.HTTP) {
            for (CustomPlateInfo.Button button : plateInfo.getButtons()) {
                if (button.getPayload().getAction() == CustomPlateButtonAction.MARK_ALL_AS_READ) {
                    return false;
                }
            }
        }
        return true;
    }

    @Nullable
    private MailboxProfile.TransportType getTransportType(Context context) {
        MailboxProfile mailboxProfile = CommonDataManager.from(context).getMailboxContext().getProfile();
        return mailboxProfile != null ? mailboxProfile.getTransportType() : null;
    }
}
