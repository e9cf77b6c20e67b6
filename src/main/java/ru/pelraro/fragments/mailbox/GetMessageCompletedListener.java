/*
 * Callback for a completed get-message command, receiving it with possibly null cached banners and
 * the newly received banners.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.content.BannersContent;

public interface GetMessageCompletedListener extends CommandCompleteListener {
    void onGetMessageCmdCompleted(Command<?, ?> command, @Nullable BannersContent cachedBanners, BannersContent banners);
}
