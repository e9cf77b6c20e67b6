/*
 * Keeps a logged-in IMAP session open between commands by holding the login command's execution
 * handle and store instead of releasing them. Executor callbacks count the other commands that run
 * while the session exists. Each start pushes the logout timer out to 50 minutes, and the count
 * reaching zero resets it to 30 seconds. The timer firing, a new login, an explicit logout or a
 * BAD_SESSION result drops the session and issues a logout on the old store. The handle of the
 * latest successful pre-search is also kept until it is replaced or the session ends.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.os.Handler;
import android.os.HandlerThread;

import com.sun.mail.imap.IMAPStore;

import java.util.concurrent.Future;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutionController;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ImapSessionCacheController")
public final class ImapSessionCacheController extends CommandExecutionController {

    private final static Log LOG = Log.getLog(ImapSessionCacheController.class);

    /**
     * Store from the last successful login; null whenever no session is held.
     */
    private IMAPStore store;

    /**
     * Held unreleased as the session itself; non-null means a session is active.
     */
    private CommandExecutor.ExecutionHandle loginResult;

    /**
     * Handle of the latest OK ImapPreSearchCommand, released when replaced or when the session is
     * dropped.
     */
    private CommandExecutor.ExecutionHandle searchResult;

    /**
     * Number of commands, other than login and logout, started while a session was active and not
     * yet finished.
     */
    private int sessionUsers;

    private final Handler handler;

    /**
     * Used only to log the interval between timer resets.
     */
    private long lastResetTime;

    class LogoutAction implements Runnable {

        @Override
        public void run() {
            logout();
        }
    }

    private final Runnable logoutAction = new LogoutAction();

    public ImapSessionCacheController() {
        // Timer callbacks run on this dedicated thread's looper, so the delayed logout does not
        // depend on executor threads.
        HandlerThread thread = new HandlerThread("ImapSessionCacheControllerThread", 1);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public synchronized void onCommandStarted(Command<?, ?> cmd, Future<?> future) {
        // A new login drops any session still held before the new one replaces it.
        if (isLoginCommand(cmd)) {
            dropPreviousLogin();
        } else if (!isLogoutCommand(cmd) && loginResult != null) {
            onImapCommandStarted();
        }
    }

    @Override
    public synchronized void onCommandFinished(Command<?, ?> cmd, Future<?> future, CommandExecutor.ExecutionHandle result) {
        if (isLoginCommand(cmd)) {
            ImapLoginCommand login = (ImapLoginCommand) cmd;
            // A successful login hands over its handle and store; a failed one has its handle
            // released at once.
            if (login.getResult() instanceof CommandStatus.OK) {
                keepSession(result, (IMAPStore) ((CommandStatus.OK<?>) login.getResult()).getData());
            } else {
                dropLoginResult(result);
            }
        } else if (!isLogoutCommand(cmd) && loginResult != null) {
            // The release pairs with the increment at start; releaseSession clamps the count at
            // zero, so it never goes negative.
            releaseSession();
            if (cmd.getResult() instanceof CommandStatus.BAD_SESSION) {
                dropSessionOnBadSession(cmd, result);
            } else if (cmd instanceof ImapPreSearchCommand && cmd.getResult() instanceof CommandStatus.OK) {
                // The handle is kept instead of released, replacing and releasing any earlier
                // search result.
                keepSearchResult(result);
            } else {
                finishCommand(cmd, result);
            }
        } else {
            // Logout commands, and any command finishing while no session is held, just have their
            // handle released.
            finishCommand(cmd, result);
        }
    }

    public synchronized void logout() {
        LOG.i("Logging out...");
        dropSession();
    }

    private void dropPreviousLogin() {
        if (loginResult != null) {
            LOG.i("Another login is executing. Dropping previous one.");
            dropSession();
        } else {
            LOG.i("Waiting for login finished");
        }
    }

    private void keepSession(CommandExecutor.ExecutionHandle result, IMAPStore store) {
        LOG.i("Login OK. Keeping session.");
        loginResult = result;
        this.store = store;
        startLogoutTimer(30000);
    }

    private void dropLoginResult(CommandExecutor.ExecutionHandle result) {
        LOG.i("Login failed. Deleting login command result. ");
        result.release();
    }

    private void onImapCommandStarted() {
        LOG.i("Imap command executing. Setting timer.");
        acquireSession();
    }

    private void keepSearchResult(CommandExecutor.ExecutionHandle result) {
        LOG.i("Search command finished. Dropping previous search result");
        dropSearchResult();
        searchResult = result;
    }

    private void dropSessionOnBadSession(Command<?, ?> cmd, CommandExecutor.ExecutionHandle result) {
        LOG.i("Cmd " + cmd.getClass() + " resulted with BAD_SESSION. Dropping session.");
        dropSession();
        result.release();
    }

    private void finishCommand(Command<?, ?> cmd, CommandExecutor.ExecutionHandle result) {
        LOG.i(cmd.getClass() + " command finished");
        result.release();
    }

    /**
     * Does nothing without a session. Otherwise it issues a logout through the login handle for a
     * store that is still connected, then clears the store, the count and the search result, and
     * cancels the pending timer.
     */
    private void dropSession() {
        if (loginResult != null) {
            sessionUsers = 0;
            loginResult.release();
            if (store != null && store.isConnected()) {
                LOG.v("Logging out dropped IMAP store...");
                loginResult.execute(new ImapLogoutCommand(store));
            }
            loginResult = null;
            store = null;
            dropSearchResult();
            cancelLogoutTimer();
        }
    }

    private void dropSearchResult() {
        if (searchResult != null) {
            searchResult.release();
            searchResult = null;
        }
    }

    private boolean isLoginCommand(Command<?, ?> cmd) {
        return cmd instanceof ImapLoginCommand;
    }

    private boolean isLogoutCommand(Command<?, ?> cmd) {
        return cmd instanceof ImapLogoutCommand;
    }

    private void acquireSession() {
        // Each running command extends the deadline to 50 * 60 * 1000 = 3,000,000 ms, so that the
        // idle logout does not fire mid-command.
        ++sessionUsers;
        LOG.v("Session data currently in use");
        startLogoutTimer(50 * 60 * 1000);
    }

    public void releaseSession() {
        --sessionUsers;
        // When the last user finishes, the count is clamped at zero and the 30,000 ms idle timer
        // is restarted.
        if (sessionUsers <= 0) {
            sessionUsers = 0;
            LOG.v("Session data not used anymore");
            startLogoutTimer(30000);
        }
    }

    private void cancelLogoutTimer() {
        handler.removeCallbacks(logoutAction);
    }

    /**
     * The delay is in milliseconds, as postDelayed takes it. Cancelling first leaves at most one
     * logout pending.
     */
    private void startLogoutTimer(long timeAfterSeconds) {
        cancelLogoutTimer();
        handler.postDelayed(logoutAction, timeAfterSeconds);
        LOG.v("Setting session timer to " + timeAfterSeconds + "ms");
        if (lastResetTime > 0) LOG.v((System.currentTimeMillis() - lastResetTime) + "ms since last reset");
        lastResetTime = System.currentTimeMillis();
    }
}
