/*
 * Provides a fluent, self-typed builder that gathers access-check settings into a
 * PendingAccessChecker and runs an action only after those checks pass. Each configuration call
 * changes the shared checker or a field and returns the same instance cast to T, so subclasses can
 * chain their own methods. The builder is also the checker's FolderResolver. Folder lookups go
 * through the data manager using whatever profile and callback holder are current when the checks
 * run. For that reason, profile and callback settings should come before doAction or
 * performChecks.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.concurrent.Callable;

import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;

/**
 * T is the concrete subclass type, and thisImpl casts this to it so every chained call returns the
 * subclass rather than the base builder.
 */
public class ActionBuilderImpl<T extends ActionBuilderImpl<?>> implements ActionBuilder<T>, PendingAccessChecker.FolderResolver {

    private final Context mContext;
    private final CommonDataManager mDataManager;
    private final PendingAccessChecker mAccessChecker;
    /**
     * Starts as the data manager's context and is replaced by withCustomProfile, which is why it
     * is not final.
     */
    private MailboxContext mMailboxContext;
    private SingleCommandCallback mSingleCommandCallback;
    private CommandCompleteListener mCmdCompleteListener;
    private AccessCallBackHolder mAccessCallBackHolder;

    public ActionBuilderImpl(Context context, CommonDataManager manager) {
        mContext = context;
        mDataManager = manager;
        mMailboxContext = mDataManager.getMailboxContext();
        // Passing this makes resolveFolder the checker's folder lookup, so folder checks depend on
        // mMailboxContext and mAccessCallBackHolder at the time the checks execute.
        mAccessChecker = new PendingAccessChecker(mContext, mMailboxContext, mDataManager, this);
    }

    @Override
    public T withCustomProfile(MailboxProfile profile) {
        // The checker received the old context in its constructor, so it must be updated too or
        // its checks would keep using the previous profile.
        mMailboxContext = new BaseMailboxContext(profile);
        mAccessChecker.setMailboxContext(mMailboxContext);
        return thisImpl();
    }

    @Override
    public T withoutAuthorizedAccessCheck() {
        mAccessChecker.disableAuthorizedAccessCheck();
        return thisImpl();
    }

    @Override
    public T withoutPinAccessCheck() {
        mAccessChecker.disablePinAccessCheck();
        return thisImpl();
    }

    @Override
    public T withAccessCallBack(AccessCallBackHolder callBackHolder) {
        // Also passed to the data manager in resolveFolder, so it affects folder resolution during
        // checks; it stays null when never set.
        mAccessCallBackHolder = callBackHolder;
        return thisImpl();
    }

    protected AccessCallBackHolder getAccessCallBackHolder() {
        return mAccessCallBackHolder;
    }

    @Override
    public T withoutDataManagerCheck() {
        mAccessChecker.disableDataManagerCheck();
        return thisImpl();
    }

    @Override
    public T withFolderAccessCheck(long folderId) {
        mAccessChecker.addFolderAccessCheck(folderId);
        return thisImpl();
    }

    @Override
    public T withoutAllFoldersAccessCheck() {
        mAccessChecker.disableAllFoldersAccessCheck();
        return thisImpl();
    }

    @Override
    public T withPendingAccessCheck(long folderId) {
        mAccessChecker.addPendingFolderAccessCheck(folderId);
        return thisImpl();
    }

    @Override
    public T withoutAccessCheck(long folderId) {
        mAccessChecker.skipFolderAccessCheck(folderId);
        return thisImpl();
    }

    @Override
    public T withPermissionCheck(Permission permission) {
        mAccessChecker.addPermissionCheck(permission);
        return thisImpl();
    }

    @Override
    public T doAction(AccessAction action) throws AccessibilityException {
        performChecks();
        action.run();
        return thisImpl();
    }

    @Override
    public T withCompleteListener(CommandCompleteListener listener) {
        setCmdCompleteListener(listener);
        return thisImpl();
    }

    @Override
    public T withSingleCommandCompleteListener(SingleCommandCallback callback) {
        mSingleCommandCallback = callback;
        return thisImpl();
    }

    @Override
    public T withoutFolderResolveCheck(long folderId) {
        // base behavior unimplemented
        return thisImpl();
    }

    protected void setCmdCompleteListener(CommandCompleteListener cmdCompleteListener) {
        mCmdCompleteListener = cmdCompleteListener;
    }

    protected CommandCompleteListener getCmdCompleteListener() {
        return mCmdCompleteListener;
    }

    protected SingleCommandCallback getSingleCommandCallback() {
        return mSingleCommandCallback;
    }

    /**
     * Result-returning variant: failed checks throw, but an exception from the callable itself is
     * printed and null is returned, so a null result can mean either a null value or a failed
     * call.
     */
    public <R> R doAction(Callable<R> action) throws AccessibilityException {
        performChecks();
        R result = null;
        try {
            result = action.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void performChecks() throws AccessibilityException {
        mAccessChecker.executeChecks();
    }

    protected MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    @Override
    public MailBoxFolder resolveFolder(long folderId) throws FolderResolveException {
        // Uses the current profile, so after withCustomProfile folders are looked up under the
        // custom profile rather than the data manager's default.
        return mDataManager.getFolder(mAccessCallBackHolder, folderId, mMailboxContext.getProfile());
    }

    protected PendingAccessChecker getAccessChecker() {
        return mAccessChecker;
    }

    protected Context getContext() {
        return mContext;
    }

    public CommonDataManager getDataManager() {
        return mDataManager;
    }

    /**
     * Unchecked cast, valid only when T is the runtime class of this, as with RefreshAds extending
     * ActionBuilderImpl<RefreshAds>.
     */
    protected T thisImpl() {
        return (T) this;
    }

}
