package ru.pelraro.mailbox.content;

import android.content.Context;

import java.io.Serializable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A folder an action needed is not known: the data manager is asked for it, which loads the
 * account's folders when it does not have it.
 */
@LogConfig(logLevel = Level.D, logTag = "FolderResolveProcessor")
public class FolderResolveProcessor implements Serializable {

    private static final long serialVersionUID = -6817303580446183451L;
    private static final Log LOG = Log.getLog(FolderResolveProcessor.class);

    private transient Host mHost;

    public void setHost(Host host) {
        mHost = host;
    }

    public void onCannotResolveFolder(long folderId) {
        LOG.d("cannot resolve folder " + folderId);
        if (mHost != null && mHost.getDataManager().getFolder(new AccessCallBackHolder(null, null), folderId) == null) {
            LOG.d("folder " + folderId + " is being loaded");
        }
    }

    public interface Host {

        Context getContext();

        DataManager getDataManager();
    }
}
