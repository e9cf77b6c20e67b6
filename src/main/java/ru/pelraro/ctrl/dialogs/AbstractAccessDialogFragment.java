package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.fragments.mailbox.AccessibleFragment;
import ru.pelraro.mailbox.content.AccessStateVisitorAcceptor;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegateFactory;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SingleDetach;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ActivityUtils;

/**
 * A dialog that runs access events through its activity's accessor, like
 * {@link ru.pelraro.fragments.mailbox.BaseMailboxFragment} does for fragments: pending events are
 * detached when the dialog is destroyed and saved with its state.
 */
@LogConfig(logLevel = Level.D, logTag = "AbstractAccessDialogFragment")
public abstract class AbstractAccessDialogFragment extends ResultReceiverDialog implements AccessibleFragment,
        AccessStateVisitorAcceptor, AccessibilityErrorDelegateFactory {

    private static final Log LOG = Log.getLog(AbstractAccessDialogFragment.class);

    private final DetachableWatcher<AccessibilityErrorDelegateFactory> mDetachableWatcher = new DetachableWatcher<>();
    private SimpleAccessor mAccessor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAccessor = ActivityUtils.find(activity, BaseMailActivity.class).getAccessor();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDetachableWatcher.attach(this, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDetachableWatcher.detach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mDetachableWatcher.save(outState);
    }

    /**
     * An event started while the dialog has no activity is dropped.
     */
    @Override
    public void executeAccessEvent(BaseAccessEvent event) {
        if (getActivity() == null) {
            LOG.w("Event '" + event + "' dropped, dialog '" + this + "' is detached");
        } else {
            mDetachableWatcher.addOrThrow(event, new SingleDetach.False(), event.isRecoverable());
            mAccessor.access(event, event);
        }
    }

    @Override
    public void removeDetachable(Detachable detachable) {
        mDetachableWatcher.remove(detachable);
    }

    @Override
    public void acceptVisitor(Visitor visitor) {
        mDetachableWatcher.acceptVisitor(visitor);
    }

    @Override
    public AccessibilityErrorDelegate createDelegate() {
        return (AccessibilityErrorDelegate) getActivity();
    }
}
