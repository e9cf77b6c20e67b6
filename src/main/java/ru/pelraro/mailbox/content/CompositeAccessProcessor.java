/*
 * Holds the callbacks whose actions were refused, in four lists: PIN, permissions, folder password
 * and screen not resumed. It asks the host for the matching screen or dialog, then, on the result,
 * either runs the callbacks again or cancels them. Login and data-manager refusals are passed to
 * their own processors, which share the host. Callbacks are deduplicated by equals. After
 * deserialization the transient host is null and setHost must be called, and visit() swaps
 * restored callbacks for live ones. The PIN is always asked before permissions.
 */
package ru.pelraro.mailbox.content;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ctrl.dialogs.FolderLoginDialog;
import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A screen's handling of refused actions. The refused callbacks wait here while the user enters
 * the PIN, grants permissions or unlocks a folder, and run again once that is done; if the user
 * backs out, they hear that they were cancelled. The processor is saved with the screen's state.
 */
@LogConfig(logLevel = Level.D, logTag = "CompositeAccessProcessor")
public class CompositeAccessProcessor implements Serializable, AccessStateVisitorAcceptor.Visitor {

    private static final long serialVersionUID = -3150419744373051290L;
    private static final Log LOG = Log.getLog(CompositeAccessProcessor.class);

    private final AuthAccessProcessor mAuthProcessor = new AuthAccessProcessor();
    private final DataManagerAccessProcessor mDataManagerProcessor = new DataManagerAccessProcessor();
    private final FolderResolveProcessor mFolderResolveProcessor = new FolderResolveProcessor();
    /**
     * Each pending list keeps callbacks in arrival order; rerun and cancel handle them in that
     * order.
     */
    private final List<AccessCallBack> mPinPending = new ArrayList<>();
    private final List<AccessCallBack> mPermissionPending = new ArrayList<>();
    /**
     * Every permission denied since the last request, without duplicates, so a single request
     * covers them all.
     */
    private final List<Permission> mDeniedPermissions = new ArrayList<>();
    private final List<AccessCallBack> mFolderPending = new ArrayList<>();
    private final List<AccessCallBack> mNotResumedPending = new ArrayList<>();
    /**
     * Required means a PIN is needed. Requested means the PIN screen has already been started, so
     * it is not opened a second time.
     */
    private boolean mPinRequired;
    private boolean mPinRequested;
    private boolean mPermissionsRequested;
    /**
     * Transient: a restored processor has no host until setHost runs. Until then, rerun drops
     * callbacks without running them.
     */
    private transient HostComposition mHost;

    public void setHost(HostComposition host) {
        mHost = host;
        mAuthProcessor.setHost(host);
        mDataManagerProcessor.setHost(host);
        mFolderResolveProcessor.setHost(host);
    }

    /**
     * Asks for the PIN or the permissions still waited for, once the screen is in front.
     */
    public void notifyHostStateChanged() {
        // Nothing is started while the screen is in the background; onActivityResumed or a later
        // refusal calls this again.
        if (mHost == null || !mHost.isActivityResumed()) {
            return;
        }
        if (mPinRequired && !mPinRequested) {
            mPinRequested = true;
            mHost.startPinActivity();
        } else if (!mDeniedPermissions.isEmpty() && !mPermissionsRequested && !mPinRequired) {
            mPermissionsRequested = true;
            // The copy passed keeps the host from sharing this list, which is cleared on the
            // permission result.
            mHost.startRequestPermissions(new ArrayList<>(mDeniedPermissions));
        }
    }

    public void onActivityResumed() {
        rerun(mNotResumedPending);
    }

    public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
        mAuthProcessor.onAuthAccessDenied(callBack, profile);
    }

    public void onDataManagerNotReady(AccessCallBack callBack, DataManager dataManager) {
        mDataManagerProcessor.onDataManagerNotReady(callBack, dataManager);
    }

    public void onCannotResolveFolder(AccessCallBack callBack, long folderId) {
        mFolderResolveProcessor.onCannotResolveFolder(folderId);
    }

    public void onPinAccessDenied(AccessCallBack callBack) {
        mPinRequired = true;
        addPending(mPinPending, callBack);
        notifyHostStateChanged();
    }

    public void onPinActivityResult(int resultCode) {
        // Both flags are cleared first, so the call to notifyHostStateChanged at the end can go on
        // to any waiting permission request.
        mPinRequested = false;
        mPinRequired = false;
        if (resultCode == Activity.RESULT_OK) {
            rerun(mPinPending);
        } else if (resultCode == 7629 && mHost != null) {
            // "Forgot PIN", sign out (PinBaseActivity): the PIN goes, every account signs out and
            // the app starts over
            mPinPending.clear();
            mHost.getPinStorage().clearPin();
            mHost.resetToStartScreen();
        } else if (!cancel(mPinPending) && mHost != null) {
            // Without the PIN nothing of the app may stay on screen.
            mHost.clearTask();
        }
        notifyHostStateChanged();
    }

    public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions) {
        addPending(mPermissionPending, callBack);
        for (Permission permission : permissions) {
            if (!mDeniedPermissions.contains(permission)) {
                mDeniedPermissions.add(permission);
            }
        }
        notifyHostStateChanged();
    }

    public void onPermissionGrantedResult(boolean granted) {
        mPermissionsRequested = false;
        // The denied set is cleared in both cases, so a later refusal starts a new permission
        // request.
        mDeniedPermissions.clear();
        if (granted) {
            rerun(mPermissionPending);
        } else {
            cancel(mPermissionPending);
        }
    }

    public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
        LOG.d("folder " + folder.getId() + " is locked");
        // Checked before adding: a non-empty list means the dialog was already asked for by an
        // earlier refusal.
        boolean asked = !mFolderPending.isEmpty();
        addPending(mFolderPending, callBack);
        // the user is asked for the folder's password once, however many actions wait for it (a
        // dialog just added is not found by its tag until its transaction has run)
        if (mHost != null && !asked && mHost.findFragmentByTag(FolderLoginDialog.TAG) == null) {
            mHost.addFragment(FolderLoginDialog.newInstance(folder), FolderLoginDialog.TAG);
        }
    }

    public void onFolderLoginCompleted() {
        rerun(mFolderPending);
    }

    public void onFolderLoginDenied() {
        cancel(mFolderPending);
    }

    public void onFolderLoginCancelled(MailBoxFolder folder) {
        cancel(mFolderPending);
    }

    public boolean hasPendingFolderAccessEvents() {
        return !mFolderPending.isEmpty();
    }

    public void cancelFolderAccess() {
        cancel(mFolderPending);
    }

    public void onActivityNotResumed(AccessCallBack callBack) {
        addPending(mNotResumedPending, callBack);
    }

    public void onAccessibilityException(AccessCallBack callBack) {
        LOG.w("access refused for " + callBack);
    }

    public void clear() {
        mPinPending.clear();
        mPermissionPending.clear();
        mDeniedPermissions.clear();
        mFolderPending.clear();
        mNotResumedPending.clear();
        mPinRequired = false;
        mPinRequested = false;
        mPermissionsRequested = false;
    }

    /**
     * A live callback of a recreated screen takes the place of its restored copy.
     */
    @Override
    public void visit(AccessCallBack callBack) {
        // indexOf matches by equals, so a live callback takes the place of a restored copy that is
        // equal to it in whichever lists hold one.
        replace(mPinPending, callBack);
        replace(mPermissionPending, callBack);
        replace(mFolderPending, callBack);
        replace(mNotResumedPending, callBack);
    }

    private static void replace(List<AccessCallBack> callBacks, AccessCallBack live) {
        int index = callBacks.indexOf(live);
        if (index >= 0) {
            callBacks.set(index, live);
        }
    }

    private static void addPending(List<AccessCallBack> callBacks, AccessCallBack callBack) {
        // A null callback is ignored, and so is one that is already pending.
        if (callBack != null && !callBacks.contains(callBack)) {
            callBacks.add(callBack);
        }
    }

    private void rerun(List<AccessCallBack> callBacks) {
        // The list is copied and cleared before any callback runs, so a callback that is refused
        // again during its rerun is added to the fresh list instead of changing the list being
        // iterated.
        List<AccessCallBack> toRun = new ArrayList<>(callBacks);
        callBacks.clear();
        if (mHost == null) {
            return;
        }
        for (AccessCallBack callBack : toRun) {
            callBack.onAccessed();
            // An event that still has its host is sent through the activity's accessor again, with
            // the event as both arguments; other callbacks only get onAccessed.
            if (callBack instanceof AccessEvent && !((AccessEvent<?>) callBack).isEmpty()) {
                AccessEvent<?> event = (AccessEvent<?>) callBack;
                mHost.getActivity().getAccessor().access(event, event);
            }
        }
    }

    /**
     * @return true when there were callbacks and every one handled its cancellation itself
     */
    private static boolean cancel(List<AccessCallBack> callBacks) {
        // An empty list gives false. The non-short-circuit &= still calls onCancelled on every
        // callback after one has returned false.
        boolean handled = !callBacks.isEmpty();
        for (AccessCallBack callBack : callBacks) {
            handled &= callBack.onCancelled();
        }
        callBacks.clear();
        return handled;
    }

    /**
     * The screen the processor works for.
     */
    public interface HostComposition extends AuthAccessProcessor.Host, DataManagerAccessProcessor.Host, FolderResolveProcessor.Host {

        BaseMailActivity getActivity();

        boolean isActivityResumed();

        boolean isActivityOnTop();

        void startPinActivity();

        void startRequestPermissions(List<Permission> permissions);

        PinStorage getPinStorage();

        void clearTask();

        void resetToStartScreen();

        Fragment findFragmentByTag(String tag);

        void addFragment(Fragment fragment, String tag);
    }
}
