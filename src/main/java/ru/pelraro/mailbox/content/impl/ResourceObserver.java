package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Hears from the data manager when the resources of the given content types change or become
 * invalid. A content type names a table under a provider authority, as a list
 * ("vnd.android.cursor.dir/vnd.&lt;authority&gt;.&lt;table&gt;") or as one row
 * ("vnd.android.cursor.item/vnd.&lt;authority&gt;.&lt;table&gt;"); the change notices carry the
 * entities' content uris.
 */
@LogConfig(logLevel = Level.D, logTag = "ResourceObserver")
public class ResourceObserver {

    private static final Log LOG = Log.getLog(ResourceObserver.class);

    private static final String DIR_TYPE = "vnd.android.cursor.dir/vnd.";
    private static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.";
    /**
     * The content uri path and the table of the accounts (MailboxProfile's).
     */
    private static final String ACCOUNT_PATH = "account";
    private static final String ACCOUNTS_TABLE = "accounts";

    private final Set<String> mResources;

    public ResourceObserver(String... resources) {
        mResources = new HashSet<>(Arrays.asList(resources));
    }

    /**
     * Whether a notice about this uri concerns one of the observed content types. Under the
     * account path, "account" alone is the list of accounts, "account/&lt;login&gt;" one account,
     * and what follows the login is a table of that account ("table" the list, "table/&lt;key&gt;"
     * a row); other uris start with the table.
     */
    boolean isObserving(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table;
        boolean item;
        if (!segments.isEmpty() && ACCOUNT_PATH.equals(segments.get(0)) && segments.size() <= 2) {
            table = ACCOUNTS_TABLE;
            item = segments.size() == 2;
        } else {
            List<String> tablePath = segments.size() > 2 && ACCOUNT_PATH.equals(segments.get(0))
                    ? segments.subList(2, segments.size()) : segments;
            if (tablePath.isEmpty()) {
                return false;
            }
            table = tablePath.get(0);
            item = tablePath.size() > 1;
        }
        return mResources.contains((item ? ITEM_TYPE : DIR_TYPE) + uri.getAuthority() + "." + table);
    }

    public void onChanged() {
        LOG.v("onChanged " + mResources);
    }

    public void onInvalidated() {
        LOG.v("onInvalidated " + mResources);
    }
}
