/*
 * Gives access-checked events a shared base. The host comes from the detachable listener, and
 * contexts and the data manager are derived from it on demand. Every access refusal is forwarded
 * to whatever error delegate the subclass reports at that moment. Subclasses supply the host
 * context, the delegate and the cleanup run when the command finishes, and onComplete triggers
 * that cleanup. The access result hooks do nothing by default and onCancelled reports false, so
 * subclasses override only what they need.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * An access-checked action tied to a host (fragment, activity, service) that may be recreated
 * while the action runs. The event is its own callback; the reasons it is refused go to the
 * host's error delegate of the moment.
 */
public abstract class BaseAccessEvent<T> extends DetachableCompleteListener<T> implements AccessEvent<T>, AccessStateVisitorAcceptor {

    private static final long serialVersionUID = -7419405913375215787L;

    private final Recoverable mRecoverable;

    protected BaseAccessEvent(T host) {
        // Without an explicit policy, the event uses Recoverable.True.
        this(host, new Recoverable.True());
    }

    protected BaseAccessEvent(T host, Recoverable recoverable) {
        super(host);
        mRecoverable = recoverable;
    }

    public Recoverable isRecoverable() {
        return mRecoverable;
    }

    /**
     * The context of the host, or null while detached.
     */
    @Nullable
    protected abstract Context getHostContext(T host);

    /**
     * Where the reasons for a refusal go, or null while detached.
     */
    @Nullable
    protected abstract AccessibilityErrorDelegate getErrorDelegate();

    /**
     * The event is finished: the host stops keeping it.
     */
    protected abstract void onEventComplete();

    @Nullable
    public Context getAppContext() {
        // The application context is returned rather than the host's own, so it stays usable after
        // the host is recreated; null comes back when there is no host or the host has no context.
        T host = getFragment();
        Context context = host == null ? null : getHostContext(host);
        return context == null ? null : context.getApplicationContext();
    }

    public Context getAppContextOrThrow() {
        Context context = getAppContext();
        if (context == null) {
            // For code that cannot go on without a context, such as getDataManagerOrThrow.
            throw createAccessNullPointerException("getAppContextOrThrow()");
        }
        return context;
    }

    @Nullable
    public CommonDataManager getDataManager() {
        Context context = getAppContext();
        return context == null ? null : CommonDataManager.from(context);
    }

    public CommonDataManager getDataManagerOrThrow() {
        return CommonDataManager.from(getAppContextOrThrow());
    }

    @Override
    public void onComplete(T host, Command command) {
        // Any finished command ends the event; the command itself is not looked at.
        onEventComplete();
    }

    @Override
    public void onAccessed() {
    }

    @Override
    public void onAccessDenied() {
    }

    @Override
    public boolean onCancelled() {
        // Returns false for every cancellation; subclasses that act on it override this.
        return false;
    }

    @Override
    public void acceptVisitor(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
        // The delegate is fetched on each call, so a refusal reaches the host's current delegate.
        // While detached it is null and the refusal is dropped. Each refusal method below follows
        // the same pattern.
        AccessibilityErrorDelegate delegate = getErrorDelegate();
        if (delegate != null) {
            delegate.onAuthAccessDenied(callBack, profile);
        }
    }

    @Override
    public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
        AccessibilityErrorDelegate delegate = getErrorDelegate();
        if (delegate != null) {
            delegate.onFolderAccessDenied(callBack, folder);
        }
    }

    @Override
    public void onPinAccessDenied(AccessCallBack callBack) {
        AccessibilityErrorDelegate delegate = getErrorDelegate();
        if (delegate != null) {
            delegate.onPinAccessDenied(callBack);
        }
    }

    @Override
    public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions) {
        AccessibilityErrorDelegate delegate = getErrorDelegate();
        if (delegate != null) {
            delegate.onPermissionDenied(callBack, permissions);
        }
    }

    @Override
    public void onDataManagerNotReady(AccessCallBack callBack, DataManager dataManager) {
        AccessibilityErrorDelegate delegate = getErrorDelegate();
        if (delegate != null) {
            delegate.onDataManagerNotReady(callBack, dataManager);
        }
    }

    @Override
    public void onActivityNotResumed(AccessCallBack callBack) {
        AccessibilityErrorDelegate delegate = getErrorDelegate();
        if (delegate != null) {
            delegate.onActivityNotResumed(callBack);
        }
    }

    @Override
    public void onCannotResolveFolder(AccessCallBack callBack, long folderId) {
        // The folder is passed by id only, since it could not be resolved to an object.
        AccessibilityErrorDelegate delegate = getErrorDelegate();
        if (delegate != null) {
            delegate.onCannotResolveFolder(callBack, folderId);
        }
    }

    @Override
    public void onAccessibilityException(AccessCallBack callBack) {
        AccessibilityErrorDelegate delegate = getErrorDelegate();
        if (delegate != null) {
            delegate.onAccessibilityException(callBack);
        }
    }
}
