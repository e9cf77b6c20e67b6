package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Turns the attached money transfers into the attachment list's items, judging expiry now.
 */
public final class MoneyToViewModelConverter {

    private MoneyToViewModelConverter() {
    }

    public static List<MailAttacheMoney> convert(Collection<AttachMoney> money) {
        long now = System.currentTimeMillis();
        List<MailAttacheMoney> models = new ArrayList<>(money.size());
        for (AttachMoney attachMoney : money) {
            models.add(new MailAttacheMoney(attachMoney, now));
        }
        return models;
    }
}
