package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Brings an account's mail back in step with the server once the user has undone an edit of it:
 * the undo put the local data back, so the account is synced at once, and the folders are
 * refreshed too when the edit moved mail between folders.
 */
@LogConfig(logLevel = Level.D, logTag = "JustUndoPreparedListener")
public class JustUndoPreparedListener implements UndoPreparedListener {

    private static final long serialVersionUID = 6907383542375214151L;

    private static final Log LOG = Log.getLog(JustUndoPreparedListener.class);

    private final DataManager mDataManager;
    private final String mLogin;
    private final boolean mRefreshFolders;

    public JustUndoPreparedListener(DataManager dataManager, String login, boolean refreshFolders) {
        mDataManager = dataManager;
        mLogin = login;
        mRefreshFolders = refreshFolders;
    }

    @Override
    public void onUndoPrepared() {
        LOG.d("Undo prepared for " + mLogin);
    }

    @Override
    public void onUndoCancelled() {
        LOG.d("Undo cancelled for " + mLogin);
    }

    @Override
    public void onUndoRun(@NonNull Context context) {
        if (mRefreshFolders) {
            mDataManager.refreshFolders();
        }
        mDataManager.requestUrgentSync(ru.pelraro.mailbox.content.MailContentProvider.AUTHORITY);
    }
}
