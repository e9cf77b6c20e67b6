/*
 * Loads banner content for one ad location and, for each banner row returned, queues an insert of
 * the advertising URLs that a caller-supplied selection rule picks, all tagged with one action
 * type. The constructor queues the select step. onExecuteCommand watches child results as the
 * composite runs them and appends insert commands. Inserts are therefore only queued after a
 * successful select.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Collection;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.BannerLocationParams;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.InsertAdvertisingUrlCommand;
import ru.pelraro.mailbox.cmd.database.SelectMultipleBannersContent;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.SelectStatisticRule;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SelectAndInsertAdsStatCmd")
public class AdsStatisticCommand extends CompositeCommand {
    private static final Log log = Log.getLog(AdsStatisticCommand.class);
    /**
     * Maps one BannersContent to the URLs to record; an empty collection means nothing is inserted
     * for that banner.
     */
    private final SelectStatisticRule<AdvertisingUrl, BannersContent> urlSelector;
    private final AdsStatistic.ActionType actionType;
    private final Context context;

    public AdsStatisticCommand(Context context,
                               Advertising.Location location,
                               SelectStatisticRule<AdvertisingUrl, BannersContent> urlSelector,
                               AdsStatistic.ActionType actionType) {
        this.context = context;
        this.urlSelector = urlSelector;
        this.actionType = actionType;
        // This is the only step that can be queued at construction, because the inserts depend on
        // the rows it returns.
        addCommand(new SelectMultipleBannersContent(context, new BannerLocationParams(location)));
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext context) {
        T res = super.onExecuteCommand(cmd, context);
        // Only a successful select triggers inserts, and every other child result passes through
        // untouched. The cast below relies on a successful select result being a CommonResponse.
        if (cmd instanceof SelectMultipleBannersContent && DatabaseCommand.statusOK(res)) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) res;
            List<BannersContent> list = response.getList();
            // A null list is treated like an empty one, so no inserts are queued.
            if (list != null) {
                for (BannersContent content : list) {
                    insertUrls(content);
                }
            }
        }
        // The child result is returned as is; the composite's own result is never set here.
        return res;
    }

    private void insertUrls(BannersContent bannerContent) {
        log.d("BannersContent = " + bannerContent);
        Collection<AdvertisingUrl> urls = this.urlSelector.apply(bannerContent);
        // One insert command is queued per banner that has at least one URL. For example, three
        // banners yielding 2, 0 and 1 URLs queue two insert commands.
        if (urls.size() > 0) {
            addCommand(InsertAdvertisingUrlCommand.create(this.context, urls, actionType));
        }
    }
}
