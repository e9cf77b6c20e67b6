package ru.pelraro.mailbox.content;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs access-checked actions. A refused action's reason goes to its error delegate and its
 * callback hears that it was refused.
 */
@LogConfig(logLevel = Level.D, logTag = "SimpleAccessor")
public class SimpleAccessor {

    private static final Log LOG = Log.getLog(SimpleAccessor.class);

    private final AccessibilityErrorDelegate mErrorDelegate;
    private final DataManager mDataManager;

    public SimpleAccessor(AccessibilityErrorDelegate errorDelegate, DataManager dataManager) {
        mErrorDelegate = errorDelegate;
        mDataManager = dataManager;
    }

    /**
     * Runs an action of the host itself; refusals go to the host's delegate.
     */
    public void access(AccessibilityAction action) {
        access(action, new AccessCallBackHolder(mErrorDelegate, null));
    }

    /**
     * Runs an event that is its own callback and error delegate.
     */
    public <E extends AccessCallBack & AccessibilityErrorDelegate> void access(AccessibilityAction action, E event) {
        access(action, new AccessCallBackHolder(event, event));
    }

    protected void access(AccessibilityAction action, AccessCallBackHolder holder) {
        try {
            action.access(holder);
        } catch (AccessibilityException e) {
            LOG.d("access denied for " + action + ": " + e);
            holder.onAccessDenied(e, mDataManager);
        }
    }

    protected AccessibilityErrorDelegate getErrorDelegate() {
        return mErrorDelegate;
    }

    protected DataManager getDataManager() {
        return mDataManager;
    }
}
