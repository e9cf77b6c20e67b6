/*
 * Callback contract for banner events: updated, hidden and closed, plus a change event that
 * carries the command behind it and the old and new banner content, either of which may be null.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.BannersContent;

public interface BannersListener {

    void onBannersUpdated();

    void onBannersHidden();

    void onBannersClosed();

    void onBannersChanged(Command<?, ?> command, @Nullable BannersContent oldContent,
                          @Nullable BannersContent newContent);
}
